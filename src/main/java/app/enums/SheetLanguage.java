/*
 * Lists answer-sheet languages by code and builds the paths of the image files used for a sheet in
 * a language. Images sit in a folder named by the code under TcapExamProcessor.workDir. The
 * languages offered are those whose code appears in ExamUtils.getLanguages, and NINGUNO carries no
 * code.
 */
package app.enums;

import com.midanix.components.misc.Misc;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.exam2.ExamUtils;
import app.exam3.TcapExamProcessor;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum SheetLanguage {
  NINGUNO(null),
  CATALAN("ca"),
  ESPANOL("es"),
  FRANCES("fr"),
  GALLEGO("gl"),
  INGLES("en"),
  ITALIANO("it");

  private static final String NAME_IMAGE = "name.bmp";
  private static final String BARCODE_IMAGE = "barCode.bmp";
  private static final String ID_IMAGE = "id.bmp";
  private static final String FOOT_IMAGE = "foot.bmp";
  private static final String ANON_ID_IMAGE = "idAnon.bmp";
  private static final String ANON_ID_FOOT_IMAGE = "footAnonId.bmp";
  private static final String ANON_FOOT_IMAGE = "footAnon.bmp";

  @Getter
  private String code;

  public List<String> buildImagePaths(final Boolean barras, final boolean anonimo,
      final boolean hojaRespuestas) {
    final String dir = Paths.get(TcapExamProcessor.workDir, code).toString();
    final List<String> result = new ArrayList<>();
    // A null barras adds both the barcode and id images, ignoring anonimo; true adds the barcode
    // only; false adds the id image, anonymous or not.
    if (barras == null) {
      result.add(Paths.get(dir, BARCODE_IMAGE).toString());
      result.add(Paths.get(dir, ID_IMAGE).toString());
    } else
      if (barras)
        result.add(Paths.get(dir, BARCODE_IMAGE).toString());
      else
        result.add(Paths.get(dir, anonimo ? ANON_ID_IMAGE : ID_IMAGE).toString());
    result.add(Paths.get(dir, NAME_IMAGE).toString());
    // The footer depends on anonimo and hojaRespuestas; e.g. barras false, anonimo true and
    // hojaRespuestas true give idAnon.bmp, name.bmp and footAnon.bmp.
    result.add(
        Paths.get(dir, anonimo ?
            hojaRespuestas ? ANON_FOOT_IMAGE : ANON_ID_FOOT_IMAGE :
            FOOT_IMAGE).toString());
    return result;
  }

  public String getCodigo() {
    return code;
  }

  public String getName() {
    return getDisplayName();
  }

  public String getDisplayName() {
    return Misc.getBundle("TipoIdiomaHoja." + name(), new String[0]);
  }

  public static SheetLanguage[] availableLanguages() {
    final List<SheetLanguage> list = new ArrayList<>();
    for (final SheetLanguage l : values())
      if (ExamUtils.getLanguages().contains(l.code))
        list.add(l);
    return list.toArray(new SheetLanguage[0]);
  }

  public static SheetLanguage[] availableWithNoneOption() {
    final List<SheetLanguage> list = new ArrayList<>(Arrays.asList(SheetLanguage.availableLanguages()));
    // NINGUNO goes first, ahead of the available languages in declaration order.
    list.add(0, NINGUNO);
    return list.toArray(new SheetLanguage[0]);
  }

  public static SheetLanguage fromCode(final String tipo) {
    // NINGUNO is skipped because its code is null; a null tipo matches no constant.
    for (final SheetLanguage t : values())
      if (t != NINGUNO && t.getCode().equals(tipo))
        return t;
    return null;
  }
}
