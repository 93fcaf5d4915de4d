package com.tapjoy;

/** Stand-in for Tapjoy's TJPlacement: a content request succeeds on the main thread and is ready. */
public class TJPlacement {
	private final TJPlacementListener listener;

	TJPlacement(TJPlacementListener listener) {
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
