/*
 * Contract for receiving a finished TransactionState and exposing current, previous state and
 * thread id.
 */
package com.baidu.xray.agent.socket;

public interface TransactionStateListener {
    public void onStateReady(TransactionState transactionState);

    public TransactionState getCurrentState();

    public TransactionState getPreviousState();

    public long getThreadId();
}
