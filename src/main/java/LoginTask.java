/*
 * Runs one request for an OrderScreen on a worker thread and turns the reply into screen state
 * through OrderScreen's static accessors. It acts only while its own thread is still the screen's
 * registered worker, checking before and after the blocking request. A success parses the reply
 * into the pending result and shows it; a failed request, null parse or exception sets page state
 * -3.
 */
import java.io.ByteArrayInputStream;

final class LoginTask implements Runnable {

	private final OrderScreen owner;
	private final String url;

	LoginTask(OrderScreen owner, String url) {
		super();
		this.owner = owner;
		this.url = url;
	}

	public final void run() {
		Thread worker = Thread.currentThread();

		try {
			// 确保工作线程未被替换
			if (OrderScreen.getWorker(this.owner) != worker) {
				return;
			}

			// 发送请求
			OrderScreen.getConnection(this.owner).request(this.url, AppConfig.connectOptions);
			// 取消连接超时定时器
			OrderScreen.getTimeoutTimer(this.owner).cancel();
			// 再次检查工作线程
			if (OrderScreen.getWorker(this.owner) != worker) {
				return;
			}

			// 处理请求结果
			if (OrderScreen.getConnection(this.owner).success) {
				System.out.println("OK");
				// 加载响应数据
				ByteArrayInputStream input = new ByteArrayInputStream(OrderScreen.getConnection(this.owner).data);
				OrderScreen.getConnection(this.owner).finish();
				OrderScreen.setPendingResult(this.owner, OrderScreen.getDataBuffer(this.owner).parse(input));
				input.close();
				// 检查加载结果
				if (OrderScreen.getPendingResult(this.owner) == null) {
					OrderScreen.setPageState(this.owner, -3);
					return;
				}
				// 显示结果
				OrderScreen.showResult(this.owner, OrderScreen.getPendingResult(this.owner));
			} else {
				this.owner.loading = false;
				// 获取失败 (也是超时): 显示失败状态
				OrderScreen.setPageState(this.owner, -3);
				AppConfig.dirty = true;
				return;
			}

			// Reached only after showResult, so state -2 follows a non-null parsed result.
			OrderScreen.setPageState(this.owner, -2);
			AppConfig.dirty = true;
		} catch (Exception e) {
			e.printStackTrace();
			// The timer is cancelled here too, because the exception may come from the request
			// before the normal cancel ran.
			if (OrderScreen.getTimeoutTimer(this.owner) != null) {
				OrderScreen.getTimeoutTimer(this.owner).cancel();
			}
			// 请求仍是当前的: 显示失败状态
			if (OrderScreen.getWorker(this.owner) == worker) {
				this.owner.loading = false;
				OrderScreen.setPageState(this.owner, -3);
				AppConfig.dirty = true;
			}

		}

	}
}
