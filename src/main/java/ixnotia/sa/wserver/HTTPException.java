package ixnotia.sa.wserver;

import java.io.IOException;

/**
  * Used to indicate an error in the internal state or processing.
  * This stops the processing of a request and returns an internal server
  * error to the end user.
  */
public class HTTPException extends IOException
{
    /**
     * Without an explicit code the status is 500.
     */
    private int code = 500;

    public HTTPException(String aMessage)
    {
        super(aMessage);
    }

    public HTTPException(int c, String aMessage)
    {
        super(aMessage);
        code = c;
    }

    public String getMessage()
    {
        // Prefixes the status, e.g. "400 Invalid request ...". toString therefore omits the class
        // name.
        return code + " " + super.getMessage();
    }

    public String toString()
    {
        return getMessage();
    }
}
