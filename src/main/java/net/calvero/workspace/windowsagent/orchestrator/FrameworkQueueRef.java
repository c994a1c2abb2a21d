/*
 * Holds a named queue and caches whether a worker for it is installed. SendMsg first calls
 * waitForQueue, which asks the "system" queue IsWorkerInstalled with this name and timeout, and
 * only then sends the message through MessageHandler.
 */
package net.calvero.workspace.windowsagent.orchestrator;

public class FrameworkQueueRef {

		final String queueName;
		final long waitForQueueTimeout;
		/**
		 * Volatile so that a reset after MsgNoQueueHandler in one thread makes the next send on
		 * any thread check again.
		 */
		volatile boolean isWorkerInstalled;

		public FrameworkQueueRef(final String _queueName, final long _waitForQueueTimeout) {
			queueName = _queueName;
			waitForQueueTimeout = _waitForQueueTimeout;
			isWorkerInstalled = false;
		}

		public int SendMsg(final String hint, final PropertyBag bag, final PropertyBag resp) {
			if (false == waitForQueue()) {
				if (null != resp) {
					resp.setError(MessageHandler.MsgNoQueueHandler, "NoQueueHandler");
				}
				return MessageHandler.MsgNoQueueHandler;
			}
			int res = MessageHandler.SendMsg(queueName, hint, bag, resp);
			if (res == MessageHandler.MsgNoQueueHandler) {
				// queue has gone away, try and recreate
				isWorkerInstalled = false;
			}
			return res;
		}

		/**
		 * Once true, no further system check is made until SendMsg resets the flag; a failed check
		 * is retried on the next call.
		 */
		public boolean waitForQueue() {
			if (false == isWorkerInstalled) {
				PropertyBag bag = new PropertyBag();
				PropertyBag resp = new PropertyBag();
				bag.add("QueueName", queueName);
				bag.addLong("Timeout", waitForQueueTimeout);
				int res = MessageHandler.SendMsg("system", "IsWorkerInstalled", bag, resp);
				if (res == MessageHandler.MsgOk) {
					isWorkerInstalled = true;
				}
			}
			return isWorkerInstalled;
		}

		public String getName() {
			return queueName;
		}

}
