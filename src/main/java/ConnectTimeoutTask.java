/*
 * Timer task that, when it fires and the owner still holds a connection, closes it and sets the
 * owner's request state to -3.
 */
import java.util.TimerTask;

/*
 * 连接超时
 */
final class ConnectTimeoutTask extends TimerTask {

	private final OrderScreen owner; // 外部类实例

	ConnectTimeoutTask(OrderScreen owner) {
		super();
		this.owner = owner;
	}

	public final void run() {
		if (OrderScreen.getConnection(this.owner) != null) {
			OrderScreen.getConnection(this.owner).close();
			OrderScreen.setRequestState(this.owner, -3);
		}

	}

}
