package com.fentavan.fentavan.resources;

public final class R {
	private R() {
	}

	public static final class string {
		private string() {
		}

		public static final int action_settings = 0x7f080000;
		public static final int app_name = 0x7f080001;
		public static final int hello_world = 0x7f08001c;
		public static final int web_client_id = 0x7f08001f;
	}

	public static final class style {
		private style() {
		}

		public static final int AppBaseTheme = 0x7f090000;
		public static final int AppTheme = 0x7f090001;
	}

	public static final class dimen {
		private dimen() {
		}

		public static final int activity_horizontal_margin = 0x7f030000;
		public static final int activity_vertical_margin = 0x7f030001;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int ic_launcher = 0x7f040016;
		public static final int mak_login = 0x7f040017;
	}

	public static final class id {
		private id() {
		}

		public static final int activity_stl_manager = 0x7f050005;
		public static final int imageView2 = 0x7f05001c;
	}

	public static final class layout {
		private layout() {
		}

		public static final int activity_main = 0x7f070000;
		public static final int activity_stl_manager = 0x7f070001;
	}
}
