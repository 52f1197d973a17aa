/**
 * 订购结果: the answer to the order confirm request, as XmlResponseParser reads it.
 */
public class OrderSession {
    // "301001": the phone has no ring-back-tone service yet
    public String returnCode;
    // where the service is switched on
    public String registerAddress;
}
