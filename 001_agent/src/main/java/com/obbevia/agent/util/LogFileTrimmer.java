package com.obbevia.agent.util;

import java.util.LinkedList;
import java.util.List;

/**
 * Simple utility to trim the lines off a large string with many lines of text.
 */
public final class LogFileTrimmer {
    
    /**
     * Trims {@code input} to its last {@code maxLines} lines.  If {@code input} 
     * contains less lines than then maximum amount then only surrounding
     * whitespace is removed from {@code input}.
     * 
     * @param input A String
     * @param maxLines A positive integer
     * @return A String of at most {@code maxLines} lines
     */
    public static String trim(String input, int maxLines) {
        if(input==null || input.isEmpty()) return "";
        // A negative maxLines is not caught here and ends in IndexOutOfBoundsException below.
        if(maxLines==0) return "";
        
        input = input.trim();
        String sep = System.getProperty("line.separator");
        // Start offset of each line, the first always 0.
        List<Integer> lineStarts = new LinkedList<Integer>();
        lineStarts.add(0);
        int pos = 1;
        // A line starts after the whole separator; the loop stops when no separator remains.
        while ((pos = input.indexOf(sep, pos)) != -1) {
            pos += sep.length();
            lineStarts.add(pos);
        }

        int lines = lineStarts.size();
        if(lines<=maxLines) return input;
        // E.g. "a\nb\nc" with maxLines 2 gives offsets [0,2,4], then get(1)=2 and the result
        // "b\nc".
        int index = lineStarts.get(lines - maxLines);
        return input.substring(index);
    }
    
    private LogFileTrimmer() {}
    
}
