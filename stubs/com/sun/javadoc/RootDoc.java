// Stand-in for JDK 8's doclet API, which later JDKs dropped: only the members ExtractCommentsDoclet calls.
package com.sun.javadoc;

public interface RootDoc {
    ClassDoc[] classes();
}
