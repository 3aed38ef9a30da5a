/*
 * Base for service requests: it keeps the customer header, and getBody returns the request object
 * itself, so serializing the body writes the header next to every subclass field.
 */
package json;

import app.dto.CustomerDto;

/**
 * A request message of the online service, with the header that every request carries. Its
 * setters fill the message itself, which is the JSON body that is sent.
 */
public abstract class Request {

    private CustomerDto requestHeader;

    public CustomerDto getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(CustomerDto requestHeader) {
        this.requestHeader = requestHeader;
    }

    public Object getBody() {
        return this;
    }
}
