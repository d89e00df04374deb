// Stand-in for the IntelliJ platform: a way to rename what the caret is on.
package com.intellij.refactoring.rename;

public interface Renamer {
    String getPresentableText();

    void performRename();
}
