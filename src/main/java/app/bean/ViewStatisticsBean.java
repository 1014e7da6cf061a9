/*
 * Keeps the statistics output file and the chart type, stored by XStream as
 * ConsultarEstadisticasBean, with the chart defaulting to CIRCULAR.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils.ChartType;

@XStreamAlias("ConsultarEstadisticasBean")
public class ViewStatisticsBean implements Serializable {

    private static final long serialVersionUID = 7310584805647454753L;
    @Getter @Setter private String statisticsFile;
    @Getter @Setter private ChartType chartType;

    public ViewStatisticsBean() {
        super();
        this.setChartType(ChartType.CIRCULAR);
        // The path joins the default directory that Swing's FileSystemView reports with the
        // localized bundle text for ConsultarEstadisticas.estadisticas and the .pptx suffix.
        this.setStatisticsFile(
                Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(),
                        Misc.getBundle("ConsultarEstadisticas.estadisticas") + ".pptx").toString());
    }
}
