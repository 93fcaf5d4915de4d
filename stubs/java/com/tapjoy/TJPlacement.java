package com.tapjoy;

/** Stand-in for Tapjoy's TJPlacement: a content request succeeds on the main thread and is ready. */
public class TJPlacement {
	private final String name;
	private final TJPlacementListener listener;

	TJPlacement(String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public void requestContent() {
		Tapjoy.handler.post(new Runnable() {
			public void run() {
				if (listener == null) return;
				listener.onRequestSuccess(TJPlacement.this);
				listener.onContentReady(TJPlacement.this);
			}
		});
	}
}
