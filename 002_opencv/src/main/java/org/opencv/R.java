package org.opencv;

public final class R {
	public static final class attr {
		public static int show_fps = 0x7f010000;
		public static int camera_id = 0x7f010001;
	}
 
	public static final class id {
		public static int any = 0x7f020000;
		public static int front = 0x7f020002;
		public static int back = 0x7f020001;
	}
 
	public static final class styleable {
		public static final int[] CameraBridgeViewBase = { 0x7f010000, 0x7f010001 };
		public static final int CameraBridgeViewBase_show_fps = 0;
		public static final int CameraBridgeViewBase_camera_id = 1;
	}
}
