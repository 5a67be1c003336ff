package es.pelritec.web.charts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ChartsTest
 * 
 * Peticiones HTTP reales a los dos servlets, registrados por el web.xml en un Jetty embebido
 * 
 */
public class ChartsTest {

	/**
	 * Datos de la barchart: dos leyendas y tres categorias
	 */
	private static final String BAR = "title=Ventas&catnum=3&lgnum=2&cat1=T1&cat2=T2&cat3=T3&lg1=A&lg2=B"
			+ "&orientation=VERTICAL&width=300&height=200&format=png";

	/**
	 * Valores de las dos leyendas
	 */
	private static final String VALUES = "&val1=10&val1=20&val1=30&val2=15&val2=5&val2=25";

	/**
	 * Parametros del dial, sin dialValue
	 */
	private static final String DIAL = "bottomTitle=Temp&lowerBound=0&upperBound=10&width=150&height=120&format=png";

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {

		// Port 0 lets the system choose a free port; request() reads the real port back through
		// getURI.
		server = new Server(0);
		// Serving src/main/webapp makes the servlet paths come from its web.xml, as they would in
		// deployment.
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// The servlets are loaded from the test classpath rather than from a separate webapp class
		// loader.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();

	}

	@AfterClass
	public static void stop() throws Exception {

		server.stop();

	}

	@Test
	public void barChartDrawsTheData() throws IOException {

		byte[] png = get("BarChart3D", BAR + VALUES);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));

		assertEquals(300, image.getWidth());
		assertEquals(200, image.getHeight());
		// The same request without values must give a different image, which proves the values are
		// drawn.
		assertFalse(Arrays.equals(get("BarChart3D", BAR), png));

		// El POST responde la misma imagen que el GET
		assertArrayEquals(png, request("BarChart3D", BAR + VALUES, "POST"));

	}

	@Test
	public void barChartFallsBackOnInvalidNumbers() throws IOException {

		// Un valor no numerico deja la barchart sin datos
		assertArrayEquals(get("BarChart3D", BAR), get("BarChart3D", BAR + VALUES.replace("val2=5", "val2=x")));

		// Un ancho no numerico vuelve al ancho por defecto
		byte[] png = get("BarChart3D", BAR.replace("width=300", "width=wide"));
		assertEquals(200, ImageIO.read(new ByteArrayInputStream(png)).getWidth());

	}

	@Test
	public void dialChartPointsAtTheValue() throws IOException {

		byte[] zero = get("DialChart", DIAL + "&dialValue=0");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(zero));

		assertEquals(150, image.getWidth());
		assertEquals(120, image.getHeight());
		// A different value must change the image, so the needle follows dialValue.
		assertFalse(Arrays.equals(zero, get("DialChart", DIAL + "&dialValue=7.5")));

		// Un valor no numerico apunta a 0
		assertArrayEquals(zero, get("DialChart", DIAL + "&dialValue=x"));

		// Sin bottomTitle el dial se dibuja igualmente
		byte[] untitled = get("DialChart", DIAL.replace("bottomTitle=Temp&", ""));
		assertEquals(150, ImageIO.read(new ByteArrayInputStream(untitled)).getWidth());

	}

	/**
	 * Envia un GET y devuelve la imagen
	 * @param servlet Ruta del servlet
	 * @param query Parametros de la peticion
	 * @return byte[] cuerpo de la respuesta
	 */
	private static byte[] get(String servlet, String query) throws IOException {

		return request(servlet, query, "GET");

	}

	/**
	 * Envia la peticion y comprueba que responde 200 con una imagen png
	 * @param servlet Ruta del servlet
	 * @param query Parametros de la peticion
	 * @param method GET o POST
	 * @return byte[] cuerpo de la respuesta
	 */
	private static byte[] request(String servlet, String query, String method) throws IOException {

		String url = server.getURI().resolve("/" + servlet).toString();
		boolean post = method.equals("POST");
		// GET carries the query in the URL, while POST sends it as the body, which the servlets
		// read as form parameters.
		HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
		conn.setRequestMethod(method);

		if (post) {
			// This must be set before getOutputStream, or that call throws.
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(query.getBytes(StandardCharsets.UTF_8));
			}
		}

		// Checked before reading, because on an error status getInputStream throws instead of
		// returning the body.
		assertEquals(200, conn.getResponseCode());
		assertEquals("image/png", conn.getContentType());

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream and, with a non-empty buffer, never returns
			// 0.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
		}
		return body.toByteArray();

	}

}
