// Stand-in for JDK 8 javadoc's doclet host, which later JDKs dropped: a doclet for the current javadoc that
// wraps the types it parsed in the JDK 8 doclet API stand-ins and hands them to ExtractCommentsDoclet.
package com.sun.tools.javadoc;

import com.pelberix.javaclient.utils.ExtractCommentsDoclet;
import com.sun.javadoc.AnnotationDesc;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.RootDoc;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.util.DocTrees;
import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

public class OldDocletHost implements Doclet {

    @Override
    public void init(Locale locale, Reporter reporter) {
    }

    @Override
    public String getName() {
        return ExtractCommentsDoclet.class.getSimpleName();
    }

    @Override
    public Set<? extends Option> getSupportedOptions() {
        return Collections.emptySet();
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latest();
    }

    @Override
    public boolean run(DocletEnvironment environment) {
        DocTrees docTrees = environment.getDocTrees();
        List<ClassDoc> classes = new ArrayList<>();
        for (TypeElement type : ElementFilter.typesIn(environment.getIncludedElements())) {
            String className = type.getQualifiedName().toString();
            List<MethodDoc> methods = new ArrayList<>();
            // Every method, whatever its access, as JDK 8 gave for methods(false).
            for (ExecutableElement method : ElementFilter.methodsIn(type.getEnclosedElements())) {
                List<AnnotationDesc> annotations = new ArrayList<>();
                for (AnnotationMirror mirror : method.getAnnotationMirrors()) {
                    String annotationName = ((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName().toString();
                    annotations.add(() -> () -> annotationName);
                }
                methods.add(new MethodDoc() {
                    public String qualifiedName() {
                        return className + "." + method.getSimpleName();
                    }

                    public String commentText() {
                        return OldDocletHost.commentText(docTrees, method);
                    }

                    public AnnotationDesc[] annotations() {
                        return annotations.toArray(new AnnotationDesc[0]);
                    }
                });
            }
            classes.add(new ClassDoc() {
                public String qualifiedName() {
                    return className;
                }

                public String commentText() {
                    return OldDocletHost.commentText(docTrees, type);
                }

                public MethodDoc[] methods(boolean filter) {
                    return methods.toArray(new MethodDoc[0]);
                }
            });
        }
        return ExtractCommentsDoclet.start(new RootDoc() {
            public ClassDoc[] classes() {
                return classes.toArray(new ClassDoc[0]);
            }
        });
    }

    /**
     * The main description as JDK 8 gave it: block tags left out, inline tags kept as written.
     */
    private static String commentText(DocTrees docTrees, Element element) {
        DocCommentTree comment = docTrees.getDocCommentTree(element);
        StringBuilder text = new StringBuilder();
        if (comment != null) {
            for (DocTree part : comment.getFullBody()) {
                text.append(part);
            }
        }
        return text.toString();
    }
}
