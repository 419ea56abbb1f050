/*
 * Checked exception that carries a string code next to its message; toString shows both.
 */
package com.iflytek.lab.exception;

public class IflyException extends Exception {

    private final String code;

    public IflyException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "IflyException[" + code + "] " + getMessage();
    }
}
