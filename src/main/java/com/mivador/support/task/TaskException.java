/*
 * Exception that carries either a numeric string-resource id or a string code, plus optional error
 * text; the message callers see is resolved on demand, with explicit text winning over the
 * resource lookup.
 */
package com.mivador.support.task;

import android.text.TextUtils;

import com.mivador.common.GlobalContext;

public class TaskException extends Exception {
    private static final long serialVersionUID = -6262214243381380676L;
    private int codeRes;
    private String code;
    private String error;

    public TaskException(int codeRes) {
        super();
        this.codeRes = codeRes;
    }

    public TaskException(int codeRes, String error) {
        super();
        this.codeRes = codeRes;
        this.error = error;
    }

    public TaskException(String code, String error) {
        super();
        this.code = code;
        this.error = error;
    }
    @Override
    public String getMessage() {
        // Falls back to the superclass message, which is null, since every constructor calls
        // super() with no message.
        return !TextUtils.isEmpty(getError()) ? getError():super.getMessage();
    }
    public String getCode() {
        return code;
    }

    public int getCodeRes() {
        return codeRes;
    }

    public void setCodeRes(int codeRes) {
        this.codeRes = codeRes;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * A positive codeRes is looked up through the global context's resources; if that lookup
     * throws, the method falls through and returns error, which may be null.
     */
    public String getError() {
        try {
            if (!TextUtils.isEmpty(error)) {
                return error;
            } else if (this.codeRes > 0) {
                return GlobalContext.getInstance().getResources().getString(codeRes);
            }
        } catch (Exception ex) {
        }
        return error;

    }

    public void setError(String error) {
        this.error = error;
    }

}
