/*
 * Runs the host side in a fixed order. First it starts the service and builds a queue reference
 * under the same name, then signals ready and sends three messages. Each message carries the same
 * request bag and gets its own reply bag. The vault part does not use the queue: it makes a named
 * key and round-trips a text through it.
 */
package example;

import com.vmware.vdi.orchestratorj.keyvault.KeyName;
import com.vmware.vdi.orchestratorj.keyvault.NativeKeyVault;

import java.nio.charset.StandardCharsets;

import net.calvero.workspace.windowsagent.orchestrator.FrameworkQueueRef;
import net.calvero.workspace.windowsagent.orchestrator.LifeCycle;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * Plays the host's part: starts JniTestService on the queue "JniTest", reports it ready, sends it a
 * few messages, then makes a key in the vault and enciphers a text with it and back.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		System.out.println("start JniTest: "
				+ MessageHandler.startService("JniTest", "com/vmware/vdi/orchestratorj/utils/JniTestService"));
		FrameworkQueueRef queue = new FrameworkQueueRef("JniTest", 5000);
		// The wait's result is only printed, so serviceReady below runs whatever it returned.
		System.out.println("queue ready: " + queue.waitForQueue());
		LifeCycle.serviceReady("JniTest");

		// One request bag, holding a string, an int and a nested bag, is reused unchanged for
		// every hint.
		PropertyBag echo = new PropertyBag();
		echo.add("greeting", "hello");
		echo.addInt("count", 3);
		PropertyBag sub = new PropertyBag();
		sub.add("inner", "value");
		echo.addBag("sub", sub);
		String[] hints = { "ping", "echo", "addjunk" };
		for (String hint : hints) {
			// A fresh reply bag per message, so items from one reply never show up in the next.
			PropertyBag resp = new PropertyBag();
			int result = queue.SendMsg(hint, echo, resp);
			// The numeric result is printed next to the text formatError gives for it, followed by
			// the reply bag.
			System.out.println(hint + ": " + result + " '" + resp.formatError(result) + "' " + resp);
		}

		NativeKeyVault vault = new NativeKeyVault();
		// 256 is the key length in bits; the name "example" is what encipher and decipher refer to
		// below.
		vault.addKey(256, "example");
		byte[] text = "a secret text".getBytes(StandardCharsets.UTF_8);
		byte[] enciphered = vault.encipher("example", text);
		// The one-argument KeyName asks for the latest generation of "example", which is the key
		// just added unless a later one exists.
		byte[] deciphered = vault.decipher(new KeyName("example"), enciphered);
		System.out.println("enciphered: " + enciphered.length + " bytes");
		System.out.println("deciphered: " + new String(deciphered, StandardCharsets.UTF_8));
	}
}
