package com.pelberix.javaclient.utils;

import com.sun.tools.javadoc.OldDocletHost;
import org.jbehave.core.annotations.Given;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

public class ExtractCommentsDocletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void javadocWritesTheCommentedStepsAndClass() throws Exception {
        File workingDirectory = folder.newFolder("docs");
        Process javadoc = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "javadoc").toString(),
                "-doclet", OldDocletHost.class.getName(), "-docletpath", locationOf(OldDocletHost.class), "-cp", locationOf(Given.class),
                new File("src/test/java/com/pelberix/javaclient/utils/SampleSteps.java").getAbsolutePath())
                .directory(workingDirectory).redirectErrorStream(true).redirectOutput(folder.newFile("javadoc.log")).start();
        assertEquals(0, javadoc.waitFor());

        Properties stepDocs = new Properties();
        try (InputStream in = new FileInputStream(new File(workingDirectory, "jbehave-step-docs.properties"))) {
            stepDocs.load(in);
        }
        Map<Object, Object> expected = new HashMap<>();
        expected.put("com.pelberix.javaclient.utils.SampleSteps.givenPage", "Opens the {@code home} page\n of the site.");
        expected.put("com.pelberix.javaclient.utils.SampleSteps.whenClicked", "Clicks the button.");
        assertEquals(expected, stepDocs);

        String[] files = workingDirectory.list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("com.pelberix.javaclient.utils.SampleSteps.txt", "jbehave-step-docs.properties"), Arrays.asList(files));
        assertEquals("Steps that the doclet test documents.", new String(Files.readAllBytes(
                new File(workingDirectory, "com.pelberix.javaclient.utils.SampleSteps.txt").toPath()), StandardCharsets.UTF_8));
    }

    private static String locationOf(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
