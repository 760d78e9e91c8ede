/*
 * Single-method hook that receives an untyped result, such as an AppMsgResult.
 */
package com.ixvalia.support;

public interface ICallback {

    void execute(Object args);
}
