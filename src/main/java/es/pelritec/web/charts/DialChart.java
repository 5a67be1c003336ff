/*
 * Serves a dial-gauge image built from request parameters. doGet reads the parameter map once, and
 * every setting comes from the first value of a named parameter through getFirst, with a built-in
 * default when that parameter is absent or does not parse. The parsed values configure a
 * JFreeChart dial plot (frame, background, text annotation, value indicator, scale, colored range
 * bands, pointer and cap). The plot is rendered to a BufferedImage of the requested size and
 * written to the response through ImageIO in the requested format. POST requests take the same
 * path as GET.
 */
package es.pelritec.web.charts;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DialChart servlet. Renders a dial chart image built from the request parameters.
 * 
 */
public class DialChart extends HttpServlet {

	private static final long serialVersionUID = -2131691881141880658L;
	private static final Logger LOG = LoggerFactory.getLogger(DialChart.class);
	/**
	 * Each of the 33 entries colors one equal slice of the scale, in index order from the lower
	 * bound upward, so the array length sets how many bands addRanges creates.
	 */
	private static final Color[] COLORS = {

		/*  0  */ new Color(0x00, 0xFF, 0x00), /*  1  */ new Color(0x08, 0xF8, 0x00),
		/*  2  */ new Color(0x10, 0xF0, 0x00), /*  3  */ new Color(0x18, 0xE8, 0x00),
		/*  4  */ new Color(0x20, 0xE0, 0x00), /*  5  */ new Color(0x28, 0xD8, 0x00),
		/*  6  */ new Color(0x30, 0xD0, 0x00), /*  7  */ new Color(0x38, 0xC8, 0x00),
		/*  8  */ new Color(0x40, 0xC0, 0x00), /*  9  */ new Color(0x48, 0xB8, 0x00),
		/* 10  */ new Color(0x50, 0xB0, 0x00), /* 11  */ new Color(0x58, 0xA8, 0x00),
		/* 12  */ new Color(0x60, 0xA0, 0x00), /* 13  */ new Color(0x68, 0x98, 0x00),
		/* 14  */ new Color(0x70, 0x90, 0x00), /* 15  */ new Color(0x78, 0x88, 0x00),
		/* 16  */ new Color(0x80, 0x80, 0x00), /* 17  */ new Color(0x88, 0x78, 0x00),
		/* 18  */ new Color(0x90, 0x70, 0x00), /* 19  */ new Color(0x98, 0x68, 0x00),
		/* 20  */ new Color(0xA0, 0x60, 0x00), /* 21  */ new Color(0xA8, 0x58, 0x00),
		/* 22  */ new Color(0xB0, 0x50, 0x00), /* 23  */ new Color(0xB8, 0x48, 0x00),
		/* 24  */ new Color(0xC0, 0x40, 0x00), /* 25  */ new Color(0xC8, 0x38, 0x00),
		/* 26  */ new Color(0xD0, 0x30, 0x00), /* 27  */ new Color(0xD8, 0x28, 0x00),
		/* 28  */ new Color(0xE0, 0x20, 0x00), /* 29  */ new Color(0xE8, 0x18, 0x00),
		/* 30  */ new Color(0xF0, 0x10, 0x00), /* 31  */ new Color(0xF8, 0x08, 0x00),
		/* 32  */ new Color(0xFF, 0x00, 0x00)
	};

	/** @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse) */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		// Both HTTP methods read the same parameters, so a chart comes out the same whether the
		// request arrives as GET or POST.
		doGet(request, response);
	}

	/** @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse) */
	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		Map<String, String[]> map = getParameterMap(request);

		// The guard keeps the loop over every parameter and value from running at all unless debug
		// logging is on.
		if (LOG.isDebugEnabled()) {
			for (Map.Entry<String, String[]> entry : map.entrySet()) {
				String key = entry.getKey();
				String[] values = entry.getValue();
				LOG.debug("key :" + key);

				for (int i = 0; i < values.length; i++) {
					LOG.debug("value :" + values[i]);
				}
			}
		}

		double dialValue = getDialValue(map);

		//set a value for the gauge
		DefaultValueDataset dataset = new DefaultValueDataset(dialValue);

		//create a dial plot
		DialPlot dialplot = new DialPlot(dataset);
		// A view of (0, 0, 1, 1) shows the whole dial rather than a cropped part of it.
		dialplot.setView(0.0D, 0.0D, 1.0D, 1.0D);

		//customize the dial shape
		StandardDialFrame dialframe = new StandardDialFrame();
		dialframe.setBackgroundPaint(Color.BLACK);
		dialframe.setForegroundPaint(Color.DARK_GRAY);
		dialplot.setDialFrame(dialframe);

		//add a background
		DialBackground dialbackground = new DialBackground(new Color(0xDD, 0xDD, 0xDD));
		dialplot.setBackground(dialbackground);

		//add annotation
		String bottomTitle = getBottomTitle(map);
		// A missing bottomTitle parameter yields an empty annotation, so the layer is always
		// added.
		DialTextAnnotation dialtextannotation = new DialTextAnnotation(bottomTitle != null ? bottomTitle : "");

		dialtextannotation.setRadius(0.45D);
		dialplot.addLayer(dialtextannotation);

		// Index 0 binds the indicator to the single dataset that the plot was built with.
		DialValueIndicator dialindicator = new DialValueIndicator(0);
		dialindicator.setOutlinePaint(Color.BLACK);
		dialindicator.setRadius(0.35D);
		dialindicator.setAngle(-90.0D);
		DecimalFormat numberFormat = getNumberFormat(map);

		// When numberFormat is absent or is not a valid pattern, the indicator keeps its own
		// default format.
		if (numberFormat != null) {
			dialindicator.setNumberFormat(numberFormat);
		}

		dialplot.addLayer(dialindicator);

		//define the dial´s range
		double lowerBound = getLowerBound(map);
		double upperBound = getUpperBound(map);
		double extent = getExtent(map);
		// The start angle is derived from the extent so that the arc sits symmetrically; see
		// getStartAngle for the arithmetic.
		double startAngle = getStartAngle(extent);
		double majorTickIncrement = getMajorTickIncrement(map);
		int minorTickCount = getMinorTickCount(map);

		//creating a range using the StandardDialScale class
		StandardDialScale standarddialscale =
			new StandardDialScale(lowerBound, upperBound, startAngle, extent, majorTickIncrement,
				minorTickCount); //bounds, start, extent, major tick, minor tick

		//customize the ticks colors and the label distances between ticks
		standarddialscale.setTickRadius(0.92D);
		standarddialscale.setTickLabelOffset(0.15D);
		standarddialscale.setMajorTickPaint(Color.BLACK);
		standarddialscale.setMinorTickPaint(Color.BLACK);
		standarddialscale.setTickLabelPaint(Color.BLACK);
		// The scale is registered at index 0, which is where the ranges added next are drawn.
		dialplot.addScale(0, standarddialscale);

		// add colored ranges
		addRanges(dialplot, lowerBound, upperBound);

		//add a pointer
		DialPointer.Pointer pointer = new DialPointer.Pointer(0);
		pointer.setRadius(0.75D);
		dialplot.addPointer(pointer);

		//add a cap
		DialCap dialcap = new DialCap();
		dialcap.setRadius(0.07D);
		dialplot.setCap(dialcap);
		JFreeChart dialChart = new JFreeChart(dialplot);

		String title = getTitle(map);
		dialChart.setTitle(title);
		dialChart.setBackgroundPaint(null);
		int width = getWidth(map);
		int height = getHeight(map);
		BufferedImage buffImg = dialChart.createBufferedImage(width, height);
		String format = getFormat(map);
		// The format string sets both the MIME subtype and the ImageIO writer name, so a value
		// such as "png" gives "image/png" and a PNG encoding.
		response.setContentType("image/" + format);

		// An IOException while writing is logged and swallowed, so the servlet returns normally
		// even if the client has received only part of the image.
		try {
			ServletOutputStream out = response.getOutputStream();
			ImageIO.write(buffImg, format, out);
		} catch (IOException ioe) { // NOSONAR

			if (LOG.isErrorEnabled()) {
				LOG.error("Cannot write image " + format, ioe);
			}
		}
	}

	/**
	 * Splits the interval from lowerBound to upperBound into COLORS.length equal, contiguous bands
	 * and adds each as a thin ring layer. With the default bounds of -10 and 10, rangeSize is 20 /
	 * 33 ≈ 0.606, so band 0 covers -10 to about -9.394 and band 32 ends at about 10. Equal bounds
	 * give zero-width bands.
	 */
	private void addRanges(DialPlot dialplot, double lowerBound, double upperBound) {

		// split the scale into one range per color
		int colorCount = COLORS.length;
		double rangeSize = (upperBound - lowerBound) / colorCount;

		// filling the colors
		for (int i = 0; i < colorCount; i++) {
			double floor = lowerBound + (rangeSize * i);
			// This is floor + rangeSize, so each band ends exactly where the next one starts.
			double ceil = rangeSize + lowerBound + (rangeSize * i);
			StandardDialRange dialRange = new StandardDialRange(floor, ceil, COLORS[i]);
			// The inner and outer radii of 0.67 and 0.69 draw each band as a narrow ring just
			// inside the tick radius of 0.92.
			dialRange.setInnerRadius(0.67D);
			dialRange.setOuterRadius(0.69D);
			dialplot.addLayer(dialRange);
		}
	}

	private double getStartAngle(double extent) {
		// The arc is centred on the -90 degree angle, and its unused part is split evenly on both
		// sides. With the default extent of 270, which getExtent returns as -270, the gap is 360 -
		// 270 = 90, and the start is -(90 / 2) - 90 = -135.
		return -((360.D - Math.abs(extent)) / 2.D) - 90.D;
	}

	private String getTitle(Map<String, String[]> map) {
		return getFirst(map, "title");
	}

	private String getFormat(Map<String, String[]> map) {
		return getFirst(map, "format");
	}

	/**
	 * The getWidth, getHeight and other numeric parameter readers follow one pattern. They start
	 * from a default, replace it when the parameter parses, and otherwise log the error and keep
	 * the default. For example, width=abc gives 200.
	 */
	private int getWidth(Map<String, String[]> map) {
		int width = 200;
		String wid = getFirst(map, "width");
		if (wid != null) {
			try {
				width = Integer.parseInt(wid);
			} catch (NumberFormatException nfe) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Invalid witdh " + wid, nfe);
				}
			}
		}
		return width;
	}

	private int getHeight(Map<String, String[]> map) {
		int height = 200;
		String hei = getFirst(map, "height");
		if (hei != null) {
			try {
				height = Integer.parseInt(hei);
			} catch (NumberFormatException nfe) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Invalid height " + hei, nfe);
				}
			}
		}
		return height;
	}

	private int getMinorTickCount(Map<String, String[]> map) {
		int minorTickCount = 10;
		String mtc = getFirst(map, "minorTickCount");
		if (mtc != null) {
			try {
				minorTickCount = Integer.parseInt(mtc);
			} catch (NumberFormatException nfe) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Invalid Minor Tick Count " + mtc, nfe);
				}
			}
		}
		return minorTickCount;
	}

	private double getMajorTickIncrement(Map<String, String[]> map) {
		double majorTickIncrement = 1.0d;
		String mti = getFirst(map, "majorTickIncrement");
		if (mti != null) {
			try {
				majorTickIncrement = Double.parseDouble(mti);
			} catch (NumberFormatException nfe) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Invalid Major Tick Increment " + mti, nfe);
				}
			}
		}
		return majorTickIncrement;
	}

	private double getExtent(Map<String, String[]> map) {
		double extent = 270.0D;
		String extentString = getFirst(map, "extent");
		if (extentString != null) {
			try {
				extent = Double.parseDouble(extentString);
			} catch (NumberFormatException nfe) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Invalid Extent " + extentString, nfe);
				}
			}
		}
		// The value is negated before it is returned, so a request of 270 yields -270 for the
		// scale. getStartAngle takes the absolute value, so the start angle does not depend on
		// this sign.
		return -1 * extent;
	}

	private double getUpperBound(Map<String, String[]> map) {
		double upperBound = 10.0d;
		String upper = getFirst(map, "upperBound");
		if (upper != null) {
			try {
				upperBound = Double.parseDouble(upper);
			} catch (NumberFormatException nfe) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Invalid Upper Bound " + upper, nfe);
				}
			}
		}
		return upperBound;
	}

	private double getLowerBound(Map<String, String[]> map) {
		double lowerBound = -10.0d;
		String lower = getFirst(map, "lowerBound");
		if (lower != null) {
			try {
				lowerBound = Double.parseDouble(lower);
			} catch (NumberFormatException nfe) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Invalid Lower Bound " + lower, nfe);
				}
			}
		}
		return lowerBound;
	}

	private double getDialValue(Map<String, String[]> map) {
		double dialValue = 0.0d;
		String value = getFirst(map, "dialValue");
		if (value != null) {
			try {
				dialValue = Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Invalid Dial Value " + value, nfe);
				}
			}
		}
		return dialValue;
	}

	/**
	 * Returns null when the key is absent or maps to an empty array, and otherwise returns the
	 * first value. Every caller treats null as "use the default".
	 */
	private String getFirst(Map<String, String[]> map, String key) {
		String value = null;
		String[] array = map.get(key);
		if (array != null && array.length > 0) {
			value = array[0];
		}
		return value;
	}

	private String getBottomTitle(Map<String, String[]> map) {
		return getFirst(map, "bottomTitle");
	}

	private Map<String, String[]> getParameterMap(HttpServletRequest req) {
		return req.getParameterMap();
	}

	/**
	 * Returns null when no numberFormat parameter is present. It also returns null, after logging,
	 * when the pattern is rejected by DecimalFormat with an IllegalArgumentException.
	 */
	private DecimalFormat getNumberFormat(Map<String, String[]> map) {

		DecimalFormat decFormat = null;
		String pattern = getFirst(map, "numberFormat");

		if (pattern != null) {

			try {
				decFormat = new DecimalFormat(pattern);
			} catch (IllegalArgumentException iae) {

				if (LOG.isErrorEnabled()) {
					LOG.error("Invalid Number Format " + pattern, iae);
				}
			}
		}

		return decFormat;
	}
}
