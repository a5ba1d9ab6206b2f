// Replacement of the missing IDE framework's Java root container: only its class is used, as a log category.
package com.zaltenex.java;

public class JavaRootContainer {
}
