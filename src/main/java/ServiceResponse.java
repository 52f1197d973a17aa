/** Another name of OrderSession. */
public class ServiceResponse extends OrderSession {}
