// Stand-in for the JDK 8 standard doclet, which later JDKs dropped: an empty class for ExtractCommentsDoclet to extend.
package com.sun.tools.doclets.standard;

public class Standard {
}
