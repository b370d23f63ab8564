// Stand-in for the Tencent ASR SDK's client-side error (here: the microphone failed).
package com.tencent.aai.exception;

public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }
}
