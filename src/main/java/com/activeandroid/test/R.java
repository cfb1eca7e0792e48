package com.activeandroid.test;

public final class R {
	public static final class raw {
		public static final int block_comment=0x7f050000;
		public static final int block_with_line_comment=0x7f050003;
		public static final int complex=0x7f050004;
		public static final int invalid_block_comment=0x7f050005;
		public static final int line_comment=0x7f050006;
		public static final int line_comment_and_block_end=0x7f050007;
		public static final int line_comment_with_string=0x7f050009;
		public static final int string_with_block_comment=0x7f05000b;
		public static final int two_statements=0x7f05000f;
		public static final int whitespace=0x7f050010;
		public static final int block_comment_with_semicolon=0x7f050001;
		public static final int block_comment_with_string=0x7f050002;
		public static final int line_comment_with_semicolon=0x7f050008;
		public static final int string_with_line_comment=0x7f05000c;
		public static final int string_with_semicolon=0x7f05000d;
		public static final int string_with_whitespace=0x7f05000e;
	}
	public static final class string {
		public static final int app_name=0x7f060000;
	}
	public static final class drawable {
		public static final int ic_launcher=0x7f02042e;
	}
}
