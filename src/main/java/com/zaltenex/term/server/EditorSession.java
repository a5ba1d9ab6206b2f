/*
 * Declares an empty public class with no members.
 */
package com.zaltenex.term.server;

public class EditorSession {
}
