public class UiConfig extends Resources {}
