/*
 * A JasperReports chart customizer that restyles only 3D bar charts: for BAR3D it sets up the
 * JFreeChart bar renderer, the category plot and its domain axis, and leaves every other chart
 * type untouched.
 */
package app.exam2;

import java.awt.Color;
import java.awt.Font;

import net.sf.jasperreports.charts.JRAbstractChartCustomizer;
import net.sf.jasperreports.charts.JRChart;
import net.sf.jasperreports.charts.type.ChartTypeEnum;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.ui.TextAnchor;

public class BarChartCustomizer extends JRAbstractChartCustomizer {

	@Override
	public void customize(final JFreeChart jfreechart, final JRChart jrchart) {
		if (jrchart.getChartType() == ChartTypeEnum.BAR3D) {
			// The cast requires a BAR3D plot's renderer to be a BarRenderer or a subclass of it.
			final BarRenderer renderer = (BarRenderer) ((CategoryPlot) jfreechart.getCategoryPlot()).getRenderer();
			renderer.setShadowVisible(false);
			// The maximum bar width is a fraction of the available space, so 0.2 caps each bar at
			// 20% of the axis length.
			renderer.setMaximumBarWidth(0.2);
			final CategoryPlot plot = jfreechart.getCategoryPlot();
			plot.setNoDataMessage("No data available");
			plot.setNoDataMessageFont(new Font("SansSerif", Font.BOLD, 14));
			plot.setNoDataMessagePaint(Color.WHITE);
			plot.setBackgroundPaint(null);
			renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator());
			renderer.setDefaultItemLabelsVisible(true);
			// The fallback places a positive value's label outside the bar, centred on its
			// baseline, when the label does not fit at its regular position.
			renderer.setPositiveItemLabelPositionFallback(
					new ItemLabelPosition(ItemLabelAnchor.OUTSIDE1, TextAnchor.BASELINE_CENTER));
			plot.setRangeGridlinesVisible(true);
			renderer.setDrawBarOutline(false);
			final CategoryAxis domainAxis = plot.getDomainAxis();
			// Margins are fractions of the axis length, so 0.02 leaves 2% empty before the first
			// and after the last category.
			domainAxis.setLowerMargin(0.02f);
			domainAxis.setUpperMargin(0.02f);
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
		}
	}
}
