/*
 * Plain data holders for the scheme catalog and station content. A station has a line and optional
 * map and plan projections, each naming an image file, its size and its exits. Fields with no
 * modifier are package-private and are read directly within the package.
 */
package com.telvero.me2;

import android.graphics.Point;

public class Model {
	public static class Scheme {
		public final String name;
		public final int ver;
		public final java.util.Map<String, Lang> langs;
		
		public Scheme(String name, int ver, java.util.Map<String, Lang> langs) {
			this.name = name;
			this.ver = ver;
			this.langs = langs;
		}
	}
	
	public static class Lang {
		public final String locale;
		public final String string;
		public final int size;
		public final int ver;
		
		/**
		 * The parameter order puts ver before size, unlike the field order.
		 */
		public Lang(String locale, String string, int ver, int size) {
			this.locale = locale;
			this.string = string;
			this.ver = ver;
			this.size = size;
		}
	}
	
	public static class Line {
		int color;
		String name;
	}

	public static class Station {
		int id;
		String name;
		Line line;
		ProjectionInfo map = null;
		ProjectionInfo plan = null;
	}

	public static abstract class ProjectionInfo {
		String file;
		int size;
		Exit[] exits;

		public abstract int getType();
	}

	public static class Map extends ProjectionInfo {
		double w, n, e, s;

		@Override
		public int getType() {
			return ProjectionType.MAP;
		}

	}

	public static class Plan extends ProjectionInfo {

		@Override
		public int getType() {
			return ProjectionType.PLAN;
		}

	}

	public static class ProjectionType {
		public static final int MAP = 0;
		public static final int PLAN = 1;
	}

	public static class Exit {
		/**
		 * link indexes the exits array of the linked projection. ExitsManager ignores clicks on
		 * exits whose link is negative.
		 */
		int link;
		Point p;
	}

}
