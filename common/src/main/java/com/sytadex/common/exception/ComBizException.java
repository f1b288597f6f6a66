/*
 * Business exception with no state or behaviour of its own; each constructor passes its arguments
 * straight to the matching CommonException constructor.
 */
package com.sytadex.common.exception;

import com.sytadex.common.util.TAData;

public class ComBizException extends CommonException
{
	private static final long serialVersionUID = -1L;

    public ComBizException(String errorCode)
    {
    	super(errorCode);
    }

    public ComBizException(String errorCode, String message)
    {
    	super(errorCode, message);
    }

    public ComBizException(String errorCode, String message, String reason)
    {
    	super(errorCode, message, reason);
    }

    public ComBizException(String errorCode, TAData result)
    {
    	super(errorCode, result);
    }
    
    public ComBizException(String errorCode, Throwable cause)
    {
    	super(errorCode, cause);
    }

    /**
     * A call with one extra String resolves to the message constructor above, not to this varargs
     * one; null fills the slot ahead of the arguments.
     */
    public ComBizException(String errorCode, Object... args)
    {
        super(errorCode, null, args);
    }

    /**
     * Here null sits between the transaction code and the arguments.
     */
    public ComBizException(String errorCode, String trxCd, Object... args)
	{
		super(errorCode, trxCd, null, args);
	}
    
    public ComBizException(String errorCode, Throwable cause, Object... args)
    {
    	super(errorCode, cause, args);
    }
}
