package com.me.cp.exception;

/**
 * A failure reported by the password manager or by the credential provider's own checks. The code
 * tells the kind of failure where the caller gives one; it is 0 otherwise.
 */
public class PAMAPIException extends Exception
{
    /**
     * Stays 0 for the message-only constructor, so a code of 0 looks the same as no code.
     */
    private int code = 0;

    public PAMAPIException(final String message){
        super(message);
    }

    public PAMAPIException(final String message, final int code){
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
