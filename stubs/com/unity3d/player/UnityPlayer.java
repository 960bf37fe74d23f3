/*
 * Stand-in for com.unity3d.player.UnityPlayer of the Unity engine, which is not rebuilt here.
 * It holds only UnitySendMessage, the one member that GalveraUnity3DWrapper reaches by
 * reflection: each message is recorded (in order) and printed, so the start and the tests can
 * see what Unity would have received. Test class path only.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	/** One message as Unity would receive it: game object, method, parameter. */
	public static final class Message {
		public final String gameObject;
		public final String method;
		public final String parameter;

		Message(String gameObject, String method, String parameter) {
			this.gameObject = gameObject;
			this.method = method;
			this.parameter = parameter;
		}

		@Override
		public String toString() {
			return gameObject + "." + method + "(" + parameter + ")";
		}
	}

	private static final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

	public static void UnitySendMessage(String gameObject, String method, String parameter) {
		Message message = new Message(gameObject, method, parameter);
		messages.add(message);
		System.out.println("UnitySendMessage " + message);
	}

	/** The messages sent so far, oldest first. */
	public static List<Message> getMessages() {
		synchronized (messages) {
			return new ArrayList<Message>(messages);
		}
	}

	/** Forgets the recorded messages. */
	public static void clearMessages() {
		messages.clear();
	}
}
