/*
 * Timer task that, when it fires and the owner still holds a connection, closes it and sets the
 * owner's page state to -3.
 */
import java.util.TimerTask;

/*
 * 读取超时
 */
final class ReadTimeoutTask extends TimerTask {

	private final OrderScreen owner; // 外部类实例

	ReadTimeoutTask(OrderScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		if (OrderScreen.getConnection(this.owner) != null) {
			OrderScreen.getConnection(this.owner).close();
			// 返回连接失败状态
			OrderScreen.setPageState(this.owner, -3);
		}

	}
}
