/*
 * Submits an order in two requests for an OrderScreen on a worker thread. The first reply is
 * parsed through the screen's response cache into the pending result. That result's url is then
 * opened, and its XML reply is parsed by a lazily created XmlResponseParser into the screen's
 * session. Return code "301001" leads to a two-button prompt (sub-state 1); other outcomes lead to
 * a one-button message (sub-state 2). Both end in request state -2, while a failed first request,
 * a null parse or an exception sets -3.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

final class OrderSubmitTask implements Runnable {

	private final OrderScreen owner; // 外部类实例
	private final String url;

	OrderSubmitTask(OrderScreen owner, String url) {
		super();
		this.owner = owner;
		this.url = url;
	}

	public final void run() {
		// Captures the worker registered at start; the later check drops the result if another
		// request replaced this one during the blocking call.
		Thread worker = OrderScreen.getWorker(this.owner);

		try {
			// 确保工作线程未被替换
			if (OrderScreen.getWorker(this.owner) != worker) {
				return;
			}

            // 发送请求
            OrderScreen.getConnection(this.owner).request(url, AppConfig.connectOptions);
            // 取消连接超时定时器
            OrderScreen.getTimeoutTimer(this.owner).cancel();
            // 再次检查工作线程
            if (OrderScreen.getWorker(this.owner) != worker) {
                return;
            }
            
            // 处理请求结果
            if (OrderScreen.getConnection(this.owner).success) {
                // 加载响应数据
                ByteArrayInputStream input = new ByteArrayInputStream(OrderScreen.getConnection(this.owner).data);
                OrderScreen.getConnection(this.owner).finish();
                OrderScreen.setPendingResult(this.owner, OrderScreen.getResponseCache(this.owner).parse(input));
                input.close();
                // 检查加载结果
                if (OrderScreen.getPendingResult(this.owner) == null) {
                    OrderScreen.setRequestState(this.owner, -3);
                    return;
                }
        		
        		String message = null;
                // 发送订购请求
				try {
					// 加载响应数据
					InputStream orderStream = OrderScreen.getConnection(this.owner).openStream(OrderScreen.getPendingResult(this.owner).url, AppConfig.connectOptions);
					// A null stream from the second request counts as failure, and its message is
					// still shown in the one-button panel below.
					if (orderStream == null) {
						message = "订购失败!";
					} else {
						// 创建XML解析器
						if (OrderScreen.getLoader(this.owner) == null) {
							// The parser is created once and kept on the screen, so later orders
							// reuse it.
							OrderScreen.setLoader(this.owner, new XmlResponseParser());
						}
						OrderScreen.setSession(this.owner, OrderScreen.getLoader(this.owner).parseResponse(orderStream));
						orderStream.close();
						// 显示订购结果
						if (OrderScreen.getSession(this.owner).returnCode.equals("301001")) {
		                	// 未开通彩铃功能，显示提示
		                	OrderScreen.setResultPanel(this.owner, new TextPanel(
		                			"- 提示 -", 
		                			"您好,您的手机还没有开通彩铃功能,"
		                			+ "是否现在开通并订制该彩铃?" + '\n' + "功能费:5元/月", 
									"确定", "取消", 26));
		                	// With the offer panel set, the task returns early, so the generic
		                	// panel below is never built for this code.
		                	this.owner.showingResult = true;
		                	// 设置当前子状态为“请求是否开通彩铃”并返回
		                	OrderScreen.setSubState(this.owner, 1);
		                	// 设置请求状态
		                	OrderScreen.setRequestState(this.owner, -2);
		                	AppConfig.dirty = true;
		                	return;
						} else {
							message = "已发送订购请求，请留意手机短讯";
						}
					}
                } catch (IOException e) {
                	// An IOException from the second request only changes the message; other
                	// exceptions go to the outer catch.
                	e.printStackTrace();
                	message = "订购失败!";
                }
				// 显示结果面板
            	OrderScreen.setResultPanel(this.owner, new TextPanel(
            			"- 提示 -", message, "确定", null, 26));
            	this.owner.showingResult = true;
            	// Sub-state 2 is shared by the success text and both failure texts set above.
            	OrderScreen.setSubState(this.owner, 2);
            	// 设置请求状态
            	OrderScreen.setRequestState(this.owner, -2);
            	AppConfig.dirty = true;
            	return;
            }

            // 请求失败 (也是超时): 显示失败状态
            OrderScreen.setRequestState(this.owner, -3);
            AppConfig.dirty = true;
		} catch (Exception e) {
			e.printStackTrace();
			// Cancelled here as well in case the exception came before the normal cancel.
			if (OrderScreen.getTimeoutTimer(this.owner) != null) {
				OrderScreen.getTimeoutTimer(this.owner).cancel();
			}
			// 请求仍是当前的: 显示失败状态
			if (OrderScreen.getWorker(this.owner) == worker) {
				// Only the still-current worker reports failure, so an exception in a replaced
				// task leaves the newer request's state alone.
				OrderScreen.setRequestState(this.owner, -3);
				AppConfig.dirty = true;
			}
		}

	}
}
