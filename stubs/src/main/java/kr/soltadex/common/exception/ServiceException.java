// Stand-in for the maker's unpublished common library (kr.soltadex.common): the unchecked business
// exception whose message is shown to the client.
package kr.soltadex.common.exception;

public class ServiceException extends RuntimeException {
    private final String msg;

    public ServiceException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
