package es.pelritec.web.charts;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BarChart3D
 * 
 * Servlet that renders a 3D bar chart image from the request parameters
 * 
 * 
 */
public class BarChart3D extends HttpServlet {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 4530562686604048467L;

	/**
	 * LOG
	 */
	private final static Logger LOG = LoggerFactory.getLogger(BarChart3D.class);

	/**
	 * Receives standard HTTP requests from the public service method and allow them to be
	 * handled in a POST operation.
	 * @param request HttpServletRequest request
	 * @param response HttpServletResponse response
	 * @throws ServletException, IOException
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Se usa el mismo método GET
		this.doGet(request, response);

	}
	
	
	/**
	 * Receives an http servlet request from the standard service method
	 * @param request HttpServletRequest request
	 * @param response HttpServletResponse response
	 * @throws ServletException, IOException
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Obtiene el Mapa de los parámetros
		Map<String, String[]> map = getParameterMap(request);

		// Si el nivel de LOG es DEBUG se mustran los parámetros recibidos
		if (LOG.isDebugEnabled()) {

			// Each key is logged, followed by every one of its values.
			for (Map.Entry<String, String[]> entry : map.entrySet()) {
				
				String key = entry.getKey();
				String [] values = entry.getValue();
				LOG.debug("key :" + key);
				
				for (int i = 0; i < values.length; i++) {					
					LOG.debug("value :" + values[i]);
				}
			}

		}

		// Se recuperan los parametros
		String title 					= this.getTitle(map);
		String categoryAxisLabel 		= this.getCategoryAxisLabel(map);
		String valueAxisLabel 			= this.getValueAxisLabel(map);
		CategoryDataset dataset 		= this.getDataset(map);
		PlotOrientation orientation 	= this.getOrientation(map);
		boolean legend 					= true;
		boolean tooltips 				= false;
		boolean urls 					= false;
				
				
		// Crea la barchart 3D
		JFreeChart chart = ChartFactory.createBarChart3D(title, categoryAxisLabel, valueAxisLabel, 
					dataset, orientation, legend, tooltips, urls);
		
		
		// Otros parametros de Stilo
		chart.getCategoryPlot().getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		// A null paint leaves the plot area unfilled, so the chart background shows through.
		chart.getCategoryPlot().setBackgroundPaint(null);
	    chart.getCategoryPlot().setRangeGridlinePaint(Color.BLACK);
		
	    // Ponemos el ancho y alto
		int width  = this.getWidth(map);
		// Read after the chart is built, then used as the pixel size of the rendered image.
		int height = this.getHeight(map);
		
		// Se recupera la imagen
		BufferedImage buffImg = chart.createBufferedImage(width, height);
		
		//Formato de salida
		String format = this.getFormat(map);
					
		// Generando el contenido a partir de la fuente de datos anterior
		response.setContentType("image/" + format);
        			
		// Conseguimos el flujo de salida para generar la imagen
		try{

			// A write failure is logged and not rethrown, so the request still ends normally after
			// the content type has been set.
			ServletOutputStream out = response.getOutputStream();
			ImageIO.write(buffImg, format, out);

		} catch (IOException ioe) {

		    if (LOG.isErrorEnabled()){
				LOG.error("Cannot write image " + format, ioe);
			}

		}
		
	}


	
	/**
	 * Generamos el dataset
	 * @param map mapa con parametros
	 * @return DefaultCategoryDataset con los datos, o null si faltan parametros o hay un numero invalido
	 */
	private CategoryDataset getDataset(Map<String, String[]>  map ){

		DefaultCategoryDataset dataset = null;
		
		String catnum = this.getFirst(map,"catnum");		
		String lgnum = this.getFirst(map,"lgnum");
		
		
		// Without both counts the dataset stays null.
		if (catnum != null && lgnum != null){
			
			try{
				
				// A zero or negative count skips its loop and yields an empty dataset rather than
				// null.
				int catNumber = Integer.parseInt(catnum);
				int lgNumber = Integer.parseInt(lgnum);
				
				List<String> legends = new ArrayList<String>();
				
				for (int i=1; i<=lgNumber;i++){
					
					String legendKey ="lg"+i;
					String legend = this.getFirst(map,legendKey);
										
					if ( legend != null ){
						
						// Se añade la leyenda a lista 
						legends.add(legend);
					
					}
				}
				
				
				List<String> categories = new ArrayList<String>();
				
				// Absent cat keys are skipped, so later categories move up and take the value
				// positions of the gaps.
				for (int i=1; i<=catNumber;i++){
					
					String catKey = "cat"+i;
					String category = this.getFirst(map, catKey);
					
					if ( category != null) {
						
						// Se añade la categoria a lista 
						categories.add(category);
					
					}
				}
				
				dataset = new DefaultCategoryDataset();
				
				// Procesamos las leyendas
				int iLegend = 0;				
				for (String legend : legends){
					
										
					// Se recuperar los valores para la leyenda
					iLegend++;
					// The suffix is this legend's position among the legends actually found, not
					// its "lg" number; if lg2 is absent, lg3 takes its values from val2.
					String valKey = "val"+iLegend;
					// Each series reads every value of its "val" parameter, not just the first.
					// Example: cat1=A, cat2=B, lg1=S, val1=3, val1=5 gives (S,A)=3 and (S,B)=5.
					String[] values = map.get(valKey);
					
					if (values != null){
						
					   int nValues = values.length;
					   int iCat= 0;
					   
					   // Procsamos las categorias
					   for (String category: categories){
                         
						   // The values pair up with categories by position. Extra values are
						   // ignored, and categories without a value get no entry for this series.
						   if ( nValues > iCat){
							   
							    String val = values[iCat];
							    
							    if (val!=null){
							    				
									// Pasarlo a numerico
									double value = Double.parseDouble(val);
																					
									// Se añade al dataset
									dataset.addValue(value, legend, category);
							    
							    }
						   }
					
						   iCat++;
					   } 	
				    }
				
				}
			
			}catch(NumberFormatException nfe){
				
				// Any bad count or value discards the whole dataset, including series already
				// added.
				if (LOG.isErrorEnabled()){
					 LOG.error("Invalid number",nfe);
				}
				
				dataset = null;
				
			}
		
		}
		
		return dataset;
	
	}
	
	/**
	 * Recupera el title
	 * @param map Mapa de parametros
	 * @return String title
	 */
	private String getTitle(Map<String, String[]> map) {
		
		return this.getFirst(map,"title");
		
	}

	/**
	 * Recuperamos el formato
	 * @param map Mapa de parametros
	 * @return String format
	 */
	private String getFormat(Map<String, String[]> map) {
			
		return this.getFirst(map,"format");
		
	}

	/**
	 * Recuperamos la etiqueta de las categorias
	 * @param map Mapa de parametros
	 * @return String categoryAxisLabel
	 */
	private String getCategoryAxisLabel(Map<String, String[]> map) {
		
		return this.getFirst(map,"categoryAxisLabel");
		
	}

	/**
	 * Recuperamos la etiqueta del valor
	 * @param map Mapa de parametros
	 * @return String valueAxisLabel
	 */
	private String getValueAxisLabel(Map<String, String[]> map) {
		
		return this.getFirst(map,"valueAxisLabel");
		
	}
	
	
	/**
	 * Recuperamos la orientation (HORIZONTAL por defecto)
	 * @param map Mapa de parametros
	 * @return PlotOrientation orientation
	 */
	private PlotOrientation getOrientation(Map<String, String[]> map) {
		
		// Any value other than "vertical", in any letter case, keeps horizontal.
		PlotOrientation orientation = PlotOrientation.HORIZONTAL;		
		
		String ori = this.getFirst(map,"orientation");
		
		if (ori != null){
			
			if ( ori.equalsIgnoreCase("VERTICAL") )
				orientation = PlotOrientation.VERTICAL;
			
		}
		
		return orientation;
		
	}
	
	/**
	 * Recuperamos el ancho (200 por defecto)
	 * @param map Mapa de parametros
	 * @return int width
	 */
	private int getWidth(Map<String, String[]> map) {
		
		// An unparsable width is logged and the default of 200 is kept.
		int width = 200;		
		
		String wid = this.getFirst(map,"width");
		
		if (wid != null){
			
			try{
			
				width = Integer.parseInt(wid);
				
			}catch(NumberFormatException nfe){
				
				if (LOG.isErrorEnabled()){
					 LOG.error("Invalid witdh " + wid, nfe);
				}
				
			}
			
		}
		
		return width;
		
	}
	
	
	/**
	 * Recuperamos el alto (200 por defecto)
	 * @param map Mapa de parametros
	 * @return int height
	 */
	private int getHeight(Map<String, String[]> map) {
		
		// An unparsable height is logged and the default of 200 is kept.
		int height = 200;		
		
		String hei = this.getFirst(map,"height");
		
		if (hei != null){
			
			try{
				
				height = Integer.parseInt(hei);
				
			}catch(NumberFormatException nfe){
				
				if (LOG.isErrorEnabled()){
					 LOG.error("Invalid height " + hei, nfe);
				}
				
			}
			
		}
		
		return height;
		
	}
	
    
	/**
	 * Recupera del mapa un valor en funcion del nombre
	 * @param map Mapa de parametros 
	 * @param name Nombre del parametro a recuperar
	 * @return String con el valor o null en caso de no existir dicho parametro
	 */
	private String getFirst(Map<String, String[]> map, String name){
		
		String value = null;
		// Only the first value of a repeated parameter is used; a parameter with no values counts
		// as absent.
		String[] array = map.get(name);
		
		// debe haber algo
		if (  array != null && array.length >0 ){				
			value = array[0];									
		}				
		
		return value;
		
	}
	
	
	/**
	 * Obtiene el mapa de parametros a partir del request
	 * @param req Objeto que contiene la parametros
	 * @return Map<String, String[]> Mapa de los parametros recibidos
	 */
	private Map< String, String[] > getParameterMap( HttpServletRequest req) {
		
		return req.getParameterMap();
		
	}

	
}
