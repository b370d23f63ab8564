// Stand-in for the Tencent ASR SDK's server-side error; no server answers here, so none is raised.
package com.tencent.aai.exception;

public class ServerException extends Exception {
}
