package org.velnorex.jlsl.conversion;

import org.jetbrains.annotations.NotNull;

/**
 * Collects text in memory. The current level's indentation goes in front of the first text
 * written on a line, at the time that text is written, so an empty line gets none.
 */
public class IndentedStringWriter {

    private final StringBuilder builder = new StringBuilder();
    private final String indentString;
    private int level;

    public IndentedStringWriter(@NotNull String indentString) {
        this.indentString = indentString;
    }

    public void write(@NotNull String text) {
        boolean lineStart = builder.isEmpty() || builder.charAt(builder.length() - 1) == '\n';
        if(lineStart && !text.isEmpty()) {
            builder.append(indentString.repeat(level));
        }
        builder.append(text);
    }

    public void newLine() {
        builder.append('\n');
    }

    public void indent() {
        level++;
    }

    public void unindent() {
        level--;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
