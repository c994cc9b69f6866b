/*
 * Signals that the pre-check found the remote resource, the remote function, or both already
 * present; the two flags record which side, and the message repeats them, e.g. resource=true,
 * function=false.
 */
package com.mivelor.server.udf.register.exception;

/**
 * pre-check 阶段远端资源或函数已存在。
 */
public class RegisterAlreadyExistsException extends RuntimeException {

    private final boolean existsR;
    private final boolean existsF;

    public RegisterAlreadyExistsException(boolean existsR, boolean existsF) {
        super("remote already exists: resource=" + existsR + ", function=" + existsF);
        this.existsR = existsR;
        this.existsF = existsF;
    }

    public boolean existsR() { return existsR; }
    public boolean existsF() { return existsF; }
}
