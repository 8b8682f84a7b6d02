/*
 * Turns a caught exception into a numeric error code and a stack text on a TransactionState. The
 * exception's simple class name, the text after the last dot, is looked up in a fixed chain of
 * comparisons. A null exception, a null class name or an unlisted name gets -1. The stack text is
 * the full class name, the message and one line per stack frame. Any Exception raised inside is
 * logged rather than rethrown.
 */
package com.baidu.xray.agent.cache;

import com.baidu.xray.agent.util.Logger;

public class ErrorCodeHelper {

    public static void applyErrorCode(TransactionState state, final Exception exception) {
        try {
            if (exception == null) {
                state.setErrorCode(-1);
            } else {
                String className = exception.getClass().getName();
                if (className == null) {
                    state.setErrorCode(-1);
                } else {
                    String name = "UnknownException";

                    // Matching uses only the simple name. For example,
                    // java.net.SocketTimeoutException becomes SocketTimeoutException and maps to
                    // -1014. A subclass with a different simple name falls through to -1.
                    int index = className.lastIndexOf(".");
                    if (index >= 0) {
                        name = className.substring(index + 1);
                    }

                    if (name.equals("SocketTimeoutException")) {
                        state.setErrorCode(-1014);
                    } else if (name.equals("SSLHandshakeException")) {
                        state.setErrorCode(-1013);
                    } else if (name.equals("ConnectException")) {
                        state.setErrorCode(-1004);
                    } else if (name.equals("SocketException")) {
                        state.setErrorCode(-1015);
                    } else if (name.equals("UnknownHostException")) {
                        state.setErrorCode(-1003);
                    } else if (name.equals("MalformedURLException")) {
                        state.setErrorCode(-1000);
                    } else if (name.equals("SSLException")) {
                        state.setErrorCode(-1200);
                    } else if (name.equals("ProtocolException")) {
                        state.setErrorCode(-1012);
                    } else if (name.equals("ConnectTimeoutException")) {
                        state.setErrorCode(-1016);
                    } else if (name.equals("TimeoutException")) {
                        state.setErrorCode(-1001);
                    } else if (name.equals("NoRouteToHostException")) {
                        state.setErrorCode(-1017);
                    } else {
                        state.setErrorCode(-1);
                    }

                    // Built as the class name, a newline, the message (written as "null" when
                    // absent), a newline, then a newline before each frame.
                    StringBuilder builder = new StringBuilder();
                    builder.append(exception.getClass().getName()).append("\n");
                    builder.append(exception.getMessage()).append("\n");
                    StackTraceElement[] trace = exception.getStackTrace();
                    for (int i = 0; i < trace.length; i++) {
                        builder.append("\n").append(trace[i]);
                    }
                    Logger.d("堆栈信息是：" + builder.toString());
                    if (!builder.toString().isEmpty()) {
                        state.setStack(builder.toString());
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("setErrorCodeFromException error!!!", e);
        }
    }
}
