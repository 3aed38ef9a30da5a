/*
 * Holds the request header through setters only, so every field is filled in before the request is
 * written out.
 */
package app.dto;

/**
 * The header of every request: the specification version, the customer id of the merchant, the
 * request's own id and whether it repeats an earlier request (0 for a first attempt).
 */
public class CustomerDto {

    private String specVersion;
    /**
     * A primitive long, so it reads 0 until set, unlike retryIndicator, which stays null unless
     * set.
     */
    private long customerId;
    private String requestId;
    private Long retryIndicator;

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setRetryIndicator(Long retryIndicator) {
        this.retryIndicator = retryIndicator;
    }
}
