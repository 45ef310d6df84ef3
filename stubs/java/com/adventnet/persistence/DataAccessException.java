/*
 * Stand-in for the persistence framework's exception (com.adventnet.persistence), which cannot
 * be had here.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
