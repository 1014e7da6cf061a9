/*
 * Drives an external scanner program through files and a command line. An instance holds the exam
 * settings; prepareSessionFiles packs them into a fixed-layout binary session file, runScanner
 * builds a positional argument list and starts the program through runProcess, and readResults
 * parses the result file into ExamResult objects. The nested Struct classes define the byte layout
 * of both files, so their field order must not change. The static paths under homeDir, workDir and
 * the temp directory are shared by every instance. Call order: configure (optionally
 * resetDefaults), then runScanner, then readResults.
 */
package app.exam3;

import app.enums.IdentificationType;
import app.enums.SheetLanguage;
import app.exam2.ExamConfig;
import app.exam2.ProcessOutputHandler;
import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.misc.Misc;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javolution.io.Struct;

/**
 * Procesador de exámenes para el escáner TCAP-TMC.
 */
public class TcapExamProcessor {

    /** formatos de digitalización. */
    public enum TemplateFormat {
        /**
         * Each constant carries the code sent to the scanner as a command argument and the file
         * extensions it accepts. JPEG and PDF share code "0", so the scanner cannot tell those two
         * apart from the code alone.
         */
        BMP("1", "bmp"), JPEG("0", "jpg", "jpeg"), PDF("0", "pdf");

        /** código. */
        private final String code;
        /** todas las extensiones soportadas. */
        private final String[] extensions;

        /**
         * Keeps the varargs array itself as the extension list; no copy is made.
         */
        TemplateFormat(final String value, final String... extensiones) {
            code = value;
            extensions = extensiones;
        }

        /**
         * Lower-cases the constant name with the application locale from Misc, not the JVM
         * default, so BMP always becomes "bmp" regardless of system locale.
         */
        public String lowerName() {
            return this.name().toLowerCase(Misc.getLocale());
        }

        public String[] getExtensions() {
            return extensions;
        }

        public String getCode() {
            return code;
        }

        /**
         * Looks up the localized label under the key "FormatoPlantilla." plus the constant name,
         * for example "FormatoPlantilla.PDF".
         */
        public String getDescription() {
            return Misc.getBundle("FormatoPlantilla." + this.name(), new String[0]);
        }

        /**
         * Only the exact string "GenerarCodigos" narrows the list to JPEG and PDF. Any other
         * value, including null, returns all three formats in declaration order.
         */
        public static TemplateFormat[] formatsFor(final String clase) {
            return "GenerarCodigos".equals(clase) ? new TemplateFormat[]{JPEG, PDF} : TemplateFormat.values();
        }

        /**
         * Matching is exact and case-sensitive against every listed extension: "jpeg" and "jpg"
         * both give JPEG, but "JPG" or ".jpg" give null, so callers must lower-case the extension,
         * strip the dot and handle null.
         */
        public static TemplateFormat fromExtension(final String s) {
            for (var templateFormat : values()) {
                for (var ext : templateFormat.extensions) {
                    if (ext.equals(s)) {
                        return templateFormat;
                    }
                }
            }

            return null;
        }

        /**
         * Insertion order follows formatsFor, so a dialog shows the formats in enum order. Values
         * are the enum's own extension arrays, not copies. If two formats had the same localized
         * description, the later one would replace the earlier entry.
         */
        public static LinkedHashMap<String, String[]> descriptionMapFor(final String clase) {
            var map = new LinkedHashMap<String, String[]>();
            for (var format : formatsFor(clase)) {
                map.put(format.getDescription(), format.extensions);
            }

            return map;
        }
    }

    /** Directorio de trabajo. */
    public static final String workDir = Paths.get(System.getProperty("user.dir"), "TCapTmc").toString();

    /** Ejecutable del escáner. */
    private static final String scannerExe = Paths.get(TcapExamProcessor.workDir, "tcap_tmc.exe").toString();

    /** Directorio para los archivos generados. */
    public static final String homeDir = Paths.get(Misc.getHomeDir(), "TCapTmc").toString();

    /** Directorio temporal del sistema. */
    private static final String tmpDir = System.getProperty("java.io.tmpdir");

    /** Nombre del programa (sin extensión). */
    private static final String programName = "tcap_tmc";

    /** fichero de parámetros. */
    private static final String sessionFile = Paths.get(homeDir, "tcap_tmc.ses").toString();

    /** Fichero de resultados. */
    private static final String resultFile = Paths.get(homeDir, "tcap_tmc.dat").toString();

    /** Fichero de errores. */
    public static final String errorFile = Paths.get(homeDir, "tcap_tmc.err").toString();

    /** Fichero de identificadores correctos. */
    public static final String identifiersFile = Paths.get(tmpDir, "identifiers.csv").toString();

    /**
     * Sent as the fixed eighth argument of the scanner command in runScanner.
     */
    private static final String zeroValue = "0";

    /** Longitud máxima del identificador. */
    public static final int MAX_ID_LENGTH = 15;

    /** Longitud máxima del nombre. */
    public static final int MAX_NAME_LENGTH = 19;

    /** número máximo de intentos de escaneo. */
    public static final int MAX_SCAN_ATTEMPTS = 3;

    /** número máximo de respuestas. */
    public static final int MAX_ANSWERS = 200;

    /** número máximo de preguntas. */
    public static final int MAX_QUESTIONS = 46;

    /** Resultado del proceso 0 = ok. */
    public static final int RESULT_OK = 0;

    /** Resultado del proceso 1 = error. */
    public static final int RESULT_ERROR = 1;

    /** Lado frontal. */
    public static final int SIDE_FRONT = 0;

    /** Lado posterior. */
    public static final int SIDE_BACK = 1;

    /** resultado de la validación del identificador. */
    private boolean dniOk = true;

    /** Tipo de identificador. */
    private IdentificationType identifierType = null;

    /** resultado de la validación del nombre. */
    private boolean nameOk = true;

    /** código de barras generados y leídos. */
    private boolean barcodes = false;

    /** número total de preguntas. */
    private int totalQuestions = 0;

    /** número total de respuestas. */
    private int totalAnswers = 0;

    /** ¿puede haber múltiples respuestas por pregunta? */
    private boolean multiTest = true;

    /** ¿calcular total? */
    private boolean total = true;

    /** ¿corregir la plantilla? */
    private boolean correct = false;

    /** corrección condicionada. */
    private boolean conditional = false;

    /** penalización. */
    private BigDecimal penalty = BigDecimal.ZERO;

    /** puntos en blanco. */
    private BigDecimal blankPoints = BigDecimal.ZERO;

    /** referencias internas o externas para las respuestas. */
    private boolean internalRef = false;

    /** utilizar el test1. */
    private boolean useTest1 = false;

    /** nombre del fichero externo. */
    private String externalFile;

    /**
     * Each output value is written to the session file as one unsigned byte; resetDefaults puts
     * them all back to 0.
     */
    private int output1 = 0;

    /**
     * Same one-byte encoding as output1.
     */
    private int output2 = 0;

    /**
     * Same one-byte encoding as output1.
     */
    private int output3 = 0;

    /**
     * Same one-byte encoding as output1.
     */
    private int outputC = 0;

    /**
     * Same one-byte encoding as output1.
     */
    private int outputR = 0;

    /** utilizar el archivo de identificadores correctos. */
    private boolean useDniFile = true;

    /** almacén de los datos de las respuestas correctas. */
    private boolean[][] answerMatrix;

    /**
     * Defaults to true and goes to the session file as 1 or 0 in its last field.
     */
    private boolean configured = true;

    /**
     * Sent as the first argument after the executable path.
     */
    private Integer option = 1;

    /** formato de la plantilla. */
    private TemplateFormat templateFormat = TemplateFormat.JPEG;

    /** nombre del archivo con la plantilla. */
    private String templateFile;

    /** carpeta con las plantillas escaneadas. */
    private String scanFolder = null;

    /** encabezado de los listados. */
    private String headerFile;

    /** formato de las respuestas correctas. */
    private Integer answerType = 0;

    /** idioma. */
    private SheetLanguage language = ExamConfig.getInstance().getSheetLanguage();

    /** fichero con el patrón para la generación de la plantilla. */
    private String designFile = " ";

    /** test completamente anónimo. */
    private boolean anonymous = false;

    /** ¿imprimir hoja de respuestas? */
    private boolean answerSheet = false;

    /**
     * Registro de configuración.
     */
    public static class SessionRecord extends Struct {
        /** magic number. */
        public UTF8String magic = new UTF8String(6);

        /** validación del dni. */
        public Unsigned8 dniOk = new Unsigned8();

        /** validación del nombre. */
        public Unsigned8 nameOk = new Unsigned8();

        /** número total de preguntas. */
        public Unsigned32 totalQuestions = new Unsigned32();

        /** número total de respuestas. */
        public Unsigned32 totalAnswers = new Unsigned32();

        /**
         * One byte, 1 when multiple answers per question are allowed, written from the instance
         * flag of the same meaning.
         */
        public Unsigned8 multiTest = new Unsigned8();

        /** ¿calcular total? */
        public Unsigned8 total = new Unsigned8();

        /** ¿corregir la plantilla? */
        public Unsigned8 correct = new Unsigned8();

        /** corrección condicionada. */
        public Unsigned8 conditional = new Unsigned8();

        /** penalización. */
        public Float64 penalty = new Float64();

        /** puntos en blanco. */
        public Float64 blankPoints = new Float64();

        /** referencias internas o externas para las respuestas. */
        public Unsigned8 internalRef = new Unsigned8();

        /** utilizar el test1. */
        public Unsigned8 useTest1 = new Unsigned8();

        /** nombre del fichero externo. */
        public UTF8String externalFile = new UTF8String(800);

        /**
         * The five output bytes follow externalFile in this order; the scanner reads them by
         * position, so reordering them changes the file layout.
         */
        public Unsigned8 output1 = new Unsigned8();

        /**
         * Second of the five consecutive output bytes.
         */
        public Unsigned8 output2 = new Unsigned8();

        /**
         * Third of the five consecutive output bytes.
         */
        public Unsigned8 output3 = new Unsigned8();

        /**
         * Fourth of the five consecutive output bytes.
         */
        public Unsigned8 outputC = new Unsigned8();

        /**
         * Fifth output byte, directly before useDniFile.
         */
        public Unsigned8 outputR = new Unsigned8();

        /** utilizar el archivo de identificadores correctos. */
        public Unsigned8 useDniFile = new Unsigned8();

        /** nombre del fichero de identificadores correctos. */
        public UTF8String designFile = new UTF8String(800);

        /** almacén de los datos de las respuestas correctas. */
        public Unsigned8[][] answerMatrix = array(new Unsigned8[46][200]);

        /** ¿se ha configurado el sistema con esta información? */
        public Unsigned8 configured = new Unsigned8();
    }

    /** información de un dni: 1+16 octetos. */
    public static class DniRecord extends Struct {

        /** id del registro. */
        public Unsigned8 recordId = new Unsigned8();

        /**
         * Fixed 16-byte text field; together with recordId this record takes 17 bytes.
         */
        public UTF8String dni = new UTF8String(16);

        /**
         * Includes size(), the record's byte length, which helps check that the layout matches the
         * scanner's.
         */
        @Override
        public String toString() {
            return "TDni " + this.size() + " [rec=" + recordId.get() + ", dni=" + dni.get() + "]";
        }
    }

    /**
     * One id byte followed by two 40-byte text fields; convertResult reads index 0 as the last
     * name and index 1 as the first name, and only when recordId is 1.
     */
    public static class NameRecord extends Struct {
        /** id del registro nombre. */
        public Unsigned8 recordId = new Unsigned8();

        /** apellidos y nombre. */
        public UTF8String[] names = array(new UTF8String[2], 40);

        /**
         * Prints both name fields after the record size, for matching dumps against the binary
         * layout.
         */
        @Override
        public String toString() {
            return "TNombre " + this.size() + " [rec=" + recordId.get() + ", ape=" + names[0].get() + ", nom=" + names[1].get() + "]";
        }
    }

    /**
     * Información del test.
     */
    public static class TestRecord extends Struct {

        /**
         * A value of 1 marks the test block as valid in convertResult; any other value sets it not
         * valid.
         */
        public Unsigned8 recordId = new Unsigned8();

        /** número de preguntas. */
        public Signed32 questionCount = new Signed32();

        /** número de respuestas. */
        public Signed32 answerCount = new Signed32();

        /** matriz con las respuestas. */
        public Unsigned8[][] answers = array(new Unsigned8[46][200]);

        /**
         * Prints only the first answer cell, answers[0][0], to keep the output short.
         */
        @Override
        public String toString() {
            return "TTest " + this.size() + " [rec=" + recordId.get() + ", preg=" + questionCount.get() + ", resp=" + answerCount.get() + ", tst[0] " + answers[0][0].get() + "]";
        }
    }

    /**
     * información completa del examen.
     */
    public static class ExamRecord extends Struct {
        /**
         * Copied into the exam result as its type by convertResult.
         */
        public Unsigned8 version = new Unsigned8();

        public Unsigned8 flags = new Unsigned8();

        /**
         * convertResult treats 1 as a valid exam and every other value as invalid.
         */
        public Unsigned8 recordId = new Unsigned8();

        /**
         * The inner records are laid out one after another, after the three leading bytes, in the
         * order declared here.
         */
        public DniRecord dniData = inner(new DniRecord());

        public NameRecord nameData = inner(new NameRecord());

        public TestRecord testData = inner(new TestRecord());

        /**
         * Nests the toString of the three inner records, so one line shows the whole exam block.
         */
        @Override
        public String toString() {
            return "TExamen " + this.size() + " [rec=" + recordId.get() + ", dni=" + dniData + ", nombre=" + nameData + ", test=" + testData + "]";
        }
    }

    /**
     * Registro de resultados.
     */
    public static class ResultRecord extends Struct {
        /** información del examen. */
        public ExamRecord exam = inner(new ExamRecord());

        /** nombre del fichero. */
        public Unsigned8[] nameChars = array(new Unsigned8[700]);

        /**
         * Read by position only; it sits between the 700 name bytes and totalCount.
         */
        public Unsigned8 multiTestFlag = new Unsigned8();

        /**
         * Any nonzero value makes convertResult set computeTotal to true.
         */
        public Unsigned8 totalCount = new Unsigned8();

        /**
         * Only the exact value 1 marks the result as corrected; 2 or any other value counts as not
         * corrected.
         */
        public Unsigned8 correctCount = new Unsigned8();

        /** nota. */
        public Float64 score = new Float64();

        /** respuestas correctas. */
        public Unsigned8[][] correctAnswers = array(new Unsigned8[2][200]);

        /**
         * Copied as-is into ExamResult.setTotalCorrect.
         */
        public Unsigned8 correctTotal = new Unsigned8();

        /** respuestas erróneas. */
        public Unsigned8[][] wrongAnswers = array(new Unsigned8[2][200]);

        /**
         * Copied as-is into ExamResult.setTotalWrong.
         */
        public Unsigned8 wrongTotal = new Unsigned8();

        /** respuestas en blanco. */
        public Unsigned8[][] blankAnswers = array(new Unsigned8[2][200]);

        /**
         * Copied as-is into ExamResult.setTotalBlank.
         */
        public Unsigned8 blankTotal = new Unsigned8();

        /** ¿hubo modificación del dni? */
        public Unsigned8 dniModified = new Unsigned8();

        /** ¿hubo modificación del nombre? */
        public Unsigned8 nameModified = new Unsigned8();

        /**
         * Shows only cell [0][0] of each answer block plus the totals, and decodes the file name
         * through readName.
         */
        @Override
        public String toString() {
            return "TResul " + this.size() + " [exam=" + exam + ", nf=" + readName() + ", multitst=" + multiTestFlag.get() + ", ctotal=" + totalCount.get() + ", cor=" + correctCount.get()
                    + ", nota=" + score.get() + ", acer=" + correctAnswers[0][0].get() + ", totAcer=" + correctTotal.get() + ", fa=" + wrongAnswers[0][0].get() + ", totFa="
                    + wrongTotal.get() + ", blan=" + blankAnswers[0][0].get() + ", totBlan=" + blankTotal.get() + ", dniMod=" + dniModified.get() + ", nomMod=" + nameModified.get()
                    + "]";
        }

        /**
         * Builds the name one byte at a time, turning each byte value directly into a char, and
         * stops at the first zero byte. For example bytes 'a','b',0 give "ab". With no zero byte
         * all 700 bytes are used. A multi-byte UTF-8 sequence comes out as several separate chars.
         */
        public String readName() {
            var sb = new StringBuilder();
            for (var i = 0; i < 700; i++) {
                var chr = (char) nameChars[i].get();
                if (chr == 0) {
                    break;
                }
                sb.append(chr);
            }

            return sb.toString();
        }
    }

    static {
        // Runs once when the class loads. If homeDir cannot be created, the ProcessException makes
        // class initialization fail, so nothing in this class is usable until the directory can be
        // made.
        if (!new File(homeDir).exists()) {
            if (!new File(homeDir).mkdirs()) {
                throw new ProcessException(Misc.getBundle("ProcessExam.error.mkdir"));
            }
        }
    }

    /**
     * Defaults to JPEG; runScanner sends its code as the fourth argument.
     */
    public TemplateFormat getTemplateFormat() {
        return templateFormat;
    }

    public void setTemplateFormat(final TemplateFormat plantillaFormat) {
        templateFormat = plantillaFormat;
    }

    public String getTemplateFile() {
        return templateFile;
    }

    /**
     * Must be non-null before runScanner, since the value goes straight into the command;
     * resetDefaults fills in "no-template" when it is null.
     */
    public void setTemplateFile(final String filenamePlantilla) {
        templateFile = filenamePlantilla;
    }

    public String getScanFolder() {
        return scanFolder;
    }

    /**
     * nombre de la carpeta con las plantillas escaneadas. Siempre termina con el separador.
     *
     * @param scannedFolder carpeta con las plantillas escaneadas
     */
    public void setScanFolder(final String scannedFolder) {
        // A null argument throws NullPointerException here. Example: "scans" becomes "scans" plus
        // the separator, while "scans/" on a system that uses "/" is kept unchanged.
        if (scannedFolder.endsWith(File.separator)) {
            scanFolder = scannedFolder;
        } else {
            scanFolder = scannedFolder + File.separator;
        }
    }

    public Integer getOption() {
        return option;
    }

    /**
     * The int is boxed into the Integer field; runScanner calls toString on it, so the value sent
     * to the scanner is never null.
     */
    public void setOption(final int opcion) {
        option = opcion;
    }

    public boolean isDniOk() {
        return dniOk;
    }

    public void setDniOk(final boolean okDni) {
        dniOk = okDni;
    }

    public boolean isNameOk() {
        return nameOk;
    }

    public void setNameOk(final boolean okNombre) {
        nameOk = okNombre;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(final int totalPreguntas) {
        totalQuestions = totalPreguntas;
    }

    public int getTotalAnswers() {
        return totalAnswers;
    }

    public void setTotalAnswers(final int totalRespuestas) {
        totalAnswers = totalRespuestas;
    }

    public boolean isMultiTest() {
        return multiTest;
    }

    public void setMultiTest(final boolean okMultiTest) {
        multiTest = okMultiTest;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(final boolean okTotal) {
        total = okTotal;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(final boolean okCorregir) {
        correct = okCorregir;
    }

    public boolean isConditional() {
        return conditional;
    }

    public void setConditional(final boolean okCondicion) {
        conditional = okCondicion;
    }

    public BigDecimal getPenalty() {
        return penalty;
    }

    public void setPenalty(final BigDecimal fallo) {
        penalty = fallo;
    }

    public BigDecimal getBlankPoints() {
        return blankPoints;
    }

    public void setBlankPoints(final BigDecimal blanco) {
        blankPoints = blanco;
    }

    public boolean isInternalRef() {
        return internalRef;
    }

    public void setInternalRef(final boolean okRefInterna) {
        internalRef = okRefInterna;
    }

    public boolean isUseTest1() {
        return useTest1;
    }

    public void setUseTest1(final boolean okUsarTest1) {
        useTest1 = okUsarTest1;
    }

    public String getExternalFile() {
        return externalFile;
    }

    public void setExternalFile(final String externalFile) {
        this.externalFile = externalFile;
    }

    public int getOutput1() {
        return output1;
    }

    public void setOutput1(final int sal1) {
        output1 = sal1;
    }

    public int getOutput2() {
        return output2;
    }

    public void setOutput2(final int sal2) {
        output2 = sal2;
    }

    public int getOutput3() {
        return output3;
    }

    public void setOutput3(final int sal3) {
        output3 = sal3;
    }

    public int getOutputC() {
        return outputC;
    }

    public void setOutputC(final int salc) {
        outputC = salc;
    }

    public int getOutputR() {
        return outputR;
    }

    public void setOutputR(final int salr) {
        outputR = salr;
    }

    public boolean isUseDniFile() {
        return useDniFile;
    }

    public void setUseDniFile(final boolean okUsarDniFile) {
        useDniFile = okUsarDniFile;
    }

    public boolean[][] getAnswerMatrix() {
        // Only the outer array is copied; the row arrays are shared with this object, and the
        // matrix must have been set first or this call throws NullPointerException.
        return Arrays.copyOf(answerMatrix, answerMatrix.length);
    }

    public void setAnswerMatrix(final boolean[]... test) {
        if (test != null) {
            // A null argument is ignored and the previous matrix is kept. Otherwise the outer
            // array is copied but its rows are shared with the caller.
            answerMatrix = Arrays.copyOf(test, test.length);
        }
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(final boolean okConfigura) {
        configured = okConfigura;
    }

    public Integer getAnswerType() {
        return answerType;
    }

    public void setAnswerType(final Integer answerType) {
        this.answerType = answerType;
    }

    public boolean isBarcodes() {
        return barcodes;
    }

    public void setBarcodes(final boolean barras) {
        barcodes = barras;
    }

    public IdentificationType getIdentifierType() {
        return identifierType;
    }

    public void setIdentifierType(final IdentificationType tipoIdentificador) {
        identifierType = tipoIdentificador;
    }

    public String getDesignFile() {
        // Null falls back to "patron.csv". The field starts as a single space, which is not null
        // and is therefore sent unchanged.
        return (designFile == null) ? "patron.csv" : designFile;
    }

    public void setDesignFile(final String ficheroDiseno) {
        designFile = ficheroDiseno;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(final boolean anonimo) {
        anonymous = anonimo;
    }

    public boolean isAnswerSheet() {
        return answerSheet;
    }

    public void setAnswerSheet(final boolean hojaRespuestas) {
        answerSheet = hojaRespuestas;
    }

    public String getHeaderFile() {
        return headerFile;
    }

    public void setHeaderFile(final String encabezado) {
        headerFile = encabezado;
    }

    /**
     * Prepara los archivos necesarios para pasar los parámetros al programa de digitalización.
     *
     * @throws IOException si sucede algún error de entrada/salida
     */
    public final void prepareSessionFiles() throws IOException {
        // The old session and result files are removed first, so a later readResults cannot pick
        // up data left over from an earlier run. The delete results are not checked.
        var file1 = new File(sessionFile);
        if (file1.exists()) {
            file1.delete();
        }

        var file2 = new File(resultFile);
        if (file2.exists()) {
            file2.delete();
        }

        // writeSessionFile fills the whole stream before close. If it throws, close is skipped
        // because there is no finally block.
        var sessionStream = new FileOutputStream(sessionFile);
        writeSessionFile(sessionStream);
        sessionStream.close();
    }

    /**
     * Ejecuta el programa con los parámetros correspondientes.
     *
     * @throws IOException si sucede algún error de entrada/salida
     */
    public void runScanner() throws IOException {
        // The session file must exist before the scanner starts; runProcess deletes it again after
        // the program exits.
        prepareSessionFiles();

        var command = new ArrayList<String>();
        // Renames every file in workDir to .dll when its name contains "lib", otherwise to .exe,
        // so tcap_tmc.exe exists under that name while the command runs.
        restoreExtensions(false);
        // The arguments are positional, so the scanner reads each one by its place in the list.
        // Adding, removing or reordering entries shifts every later argument.
        command.add(scannerExe);
        command.add(getOption().toString());
        command.add(getTemplateFile());
        command.add(getTemplateFormat().getCode());
        command.add(homeDir + File.separator);
        command.add(programName);
        // Adds a string built from the current date in the Spanish locale; see buildDateCode.
        command.add(buildDateCode());
        command.add(zeroValue);
        command.add(getScanFolder());
        command.add(workDir + File.separator);
        command.add(errorFile);
        // Goes into the list as-is, so a null header becomes a null command entry; resetDefaults
        // fills in "no-header" when it is null.
        command.add(headerFile);
        command.add(homeDir + File.separator);
        command.add(getAnswerType().toString());
        // The language adds a variable number of image paths, chosen by the barcode, anonymous and
        // answer-sheet flags. Every later argument moves with them.
        command.addAll(getLanguage().buildImagePaths(isBarcodes(), isAnonymous(), isAnswerSheet()));
        // Barcode identification sends "13"; every other type, including a null identifierType,
        // sends "14".
        if (getIdentifierType() == IdentificationType.CODIGO_BARRAS) {
            command.add("13");
        } else {
            command.add("14");
        }
        command.add("0");
        command.add("0");
        command.add(getDesignFile());
        command.add("60");
        command.add("4");
        command.add("4");
        command.add("1");
        command.add("0");
        command.add("0");
        command.add("0");
        command.add("0");
        command.add("0");
        command.add("0");
        command.add("60");
        command.add("0");
        // The exit code returned by runProcess is discarded here; the output is read afterwards
        // through readResults.
        runProcess(command);
    }

    /**
     * With isJar true every file in workDir becomes .jar. With false the names containing "lib"
     * become .dll and the rest become .exe. The renameTo results are not checked, so a file that
     * cannot be renamed keeps its current name without an error.
     */
    private void restoreExtensions(final boolean isJar) throws IOException {
        for (var file : Files.list(Paths.get(workDir)).map(Path::toFile).collect(Collectors.toSet())) {
            file.renameTo(Paths.get(Misc.getFileWithExtension(file, isJar ? "jar" : (file.getName().contains("lib") ? "dll" : "exe"))).toFile());
        }
    }

    public void setLanguage(final SheetLanguage idioma) {
        language = idioma;
    }

    public SheetLanguage getLanguage() {
        return language;
    }

    /**
     * Concatenates "Hello", the two-digit week of year, the full year, the two-digit day of month,
     * the two-digit month and "World". Week 7, day 3 and Calendar.MONTH 0 give "Hello07", then the
     * year, then "0301World".
     */
    private String buildDateCode() {
        var result = "Hello";
        // Using a fixed Spanish locale makes the week numbering independent of the machine's
        // default locale.
        var calendar = Calendar.getInstance(new Locale("es", "ES"));
        if (calendar.get(Calendar.WEEK_OF_YEAR) < 10) {
            result += "0";
        }
        result += calendar.get(Calendar.WEEK_OF_YEAR);
        result += calendar.get(Calendar.YEAR);
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            result += "0";
        }
        result += calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH starts at zero, so the padding test is against 9. Index 8 prints "09"
        // after adding 1, while index 9 prints "10" with no padding.
        if (calendar.get(Calendar.MONTH) < 9) {
            result += "0";
        }
        result += calendar.get(Calendar.MONTH) + 1;

        return result + "World";
    }

    public String runProcess(final List<String> lista) {
        // Locks this instance, so two runs through the same object cannot overlap. Separate
        // instances still share the same static session and work files.
        synchronized (this) {
            try {
                var pb = new NuProcessBuilder(lista);
                var handler = new ProcessOutputHandler();
                pb.setProcessListener(handler);
                pb.start();
                // Waits in awaitExit before reading the exit code and stderr from the handler.
                handler.awaitExit();
                var retorno = handler.getExitCode();
                if (!handler.getStderr().isEmpty()) {
                    System.err.println(handler.getStderr());
                }

                // After the run the session file is removed and every file in workDir is renamed
                // back to .jar, so the executable name exists only while the scanner runs.
                var file = new File(sessionFile);
                file.delete();
                restoreExtensions(true);

                return String.valueOf(retorno);
            } catch (Exception e) {
                throw new InfrastructureException(e);
            }
        }
    }

    /**
     * Lee el archivo con el resultado de la ejecución.
     *
     * @return un bloque con los resultados individuales
     * @throws IOException si sucede algún error de lectura
     */
    public final List<ExamResult> readResults() throws IOException {
        // The file starts with the six magic bytes "DATCAT", followed by complete ResultRecord
        // blocks one after another. A missing file is logged and rethrown as an IOException.
        List<ExamResult> resultados = new ArrayList<>();
        FileInputStream inputStream = null;
        try {
            var magic = new byte[6];
            var resultRecord = new ResultRecord();
            inputStream = new FileInputStream(resultFile);
            inputStream.read(magic, 0, 6);
            // The six bytes are decoded with the platform default charset before the comparison;
            // any other header rejects the whole file.
            if (!"DATCAT".equals(new String(magic))) {
                throw new IOException(Misc.getBundle("ProcessExam.error.wrongFile"));
            }

            // The same ResultRecord is reused for every block. This only works because
            // convertResult copies each value into a new ExamResult. The loop ends when read
            // returns -1.
            while (resultRecord.read(inputStream) != -1) {
                resultados.add(convertResult(resultRecord));
            }

            return resultados;
        } catch (IOException ioe) {
            // Only the message is logged; the exception is then rethrown unchanged, and the stream
            // is still closed in finally.
            AplLogger.LOG.error(ioe.getLocalizedMessage());
            throw ioe;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Placeholders are filled in only when the template, header or scan folder is null; existing
     * values are kept. The scan folder "no-scan" also gets the separator added. dniOk, nameOk, the
     * totals, penalty, blankPoints, conditional, configured and the answer matrix are not touched.
     */
    public void resetDefaults() {
        setUseDniFile(false);
        if (getTemplateFile() == null) {
            setTemplateFile("no-template");
        }
        if (getHeaderFile() == null) {
            setHeaderFile("no-header");
        }
        if (getScanFolder() == null) {
            setScanFolder("no-scan");
        }
        setMultiTest(false);
        setTotal(false);
        setCorrect(false);
        setInternalRef(false);
        setUseTest1(false);
        // An empty string rather than null, so writeSessionFile writes a defined value into the
        // 800-byte field.
        setExternalFile("");

        setOutput1(0);
        setOutput2(0);
        setOutput3(0);
        setOutputC(0);
        setOutputR(0);
        setAnswerType(0);
    }

    private void writeSessionFile(final FileOutputStream writer) throws IOException {
        // Fields are filled in declaration order and Struct.write writes the whole record at once.
        // Each boolean becomes one byte, 1 or 0.
        var sessionRecord = new SessionRecord();
        sessionRecord.magic.set("SESCAT");
        if (isDniOk()) {
            sessionRecord.dniOk.set(Short.parseShort("1"));
        } else {
            sessionRecord.dniOk.set(Short.parseShort("0"));
        }
        if (isNameOk()) {
            sessionRecord.nameOk.set(Short.parseShort("1"));
        } else {
            sessionRecord.nameOk.set(Short.parseShort("0"));
        }
        // Both counts pass through FileMisc.reverse before they are stored in the 32-bit fields.
        // convertResult applies the same call to the counts it reads back.
        sessionRecord.totalQuestions.set(FileMisc.getInstance().reverse(getTotalQuestions()));
        sessionRecord.totalAnswers.set(FileMisc.getInstance().reverse(getTotalAnswers()));
        if (isMultiTest()) {
            sessionRecord.multiTest.set(Short.parseShort("1"));
        } else {
            sessionRecord.multiTest.set(Short.parseShort("0"));
        }
        if (isTotal()) {
            sessionRecord.total.set(Short.parseShort("1"));
        } else {
            sessionRecord.total.set(Short.parseShort("0"));
        }
        if (isCorrect()) {
            sessionRecord.correct.set(Short.parseShort("1"));
        } else {
            sessionRecord.correct.set(Short.parseShort("0"));
        }
        if (isConditional()) {
            sessionRecord.conditional.set(Short.parseShort("1"));
        } else {
            sessionRecord.conditional.set(Short.parseShort("0"));
        }
        // BigDecimal values are turned into doubles, then passed through reverse; null penalty or
        // blankPoints throw NullPointerException here.
        sessionRecord.penalty.set(FileMisc.getInstance().reverse(getPenalty().doubleValue()));
        sessionRecord.blankPoints.set(FileMisc.getInstance().reverse(getBlankPoints().doubleValue()));
        if (isInternalRef()) {
            sessionRecord.internalRef.set(Short.parseShort("1"));
        } else {
            sessionRecord.internalRef.set(Short.parseShort("0"));
        }
        if (isUseTest1()) {
            sessionRecord.useTest1.set(Short.parseShort("1"));
        } else {
            sessionRecord.useTest1.set(Short.parseShort("0"));
        }
        sessionRecord.externalFile.set(getExternalFile());
        // Each int goes through its decimal string into a short. A value outside the short range
        // throws NumberFormatException.
        sessionRecord.output1.set(Short.parseShort(String.valueOf(getOutput1())));
        sessionRecord.output2.set(Short.parseShort(String.valueOf(getOutput2())));
        sessionRecord.output3.set(Short.parseShort(String.valueOf(getOutput3())));
        sessionRecord.outputC.set(Short.parseShort(String.valueOf(getOutputC())));
        sessionRecord.outputR.set(Short.parseShort(String.valueOf(getOutputR())));
        // When the identifiers file is used, its temp-directory path goes into the designFile
        // slot; otherwise that slot keeps the value of a new record.
        if (isUseDniFile()) {
            sessionRecord.useDniFile.set(Short.parseShort("1"));
            sessionRecord.designFile.set(identifiersFile);
        } else {
            sessionRecord.useDniFile.set(Short.parseShort("0"));
        }
        // The full 46×200 grid is always written. Cells missing from a smaller or null matrix, or
        // from null rows, become 0, and entries beyond the grid are dropped. Example: a 3×4 matrix
        // with only [1][2] true gives 1 in cell [1][2] and 0 everywhere else.
        for (var i = 0; i < MAX_QUESTIONS; i++) {
            for (var j = 0; j < MAX_ANSWERS; j++) {
                var marked = answerMatrix != null && i < answerMatrix.length && answerMatrix[i] != null && j < answerMatrix[i].length && answerMatrix[i][j];
                sessionRecord.answerMatrix[i][j].set(Short.parseShort(marked ? "1" : "0"));
            }
        }
        if (isConfigured()) {
            sessionRecord.configured.set(Short.parseShort("1"));
        } else {
            sessionRecord.configured.set(Short.parseShort("0"));
        }
        sessionRecord.write(writer);
    }

    /**
     * Copies every needed value out of the shared record into a new ExamResult, so the caller can
     * reuse the record for the next block. Each section wraps its failures in
     * InfrastructureException.
     */
    private ExamResult convertResult(final ResultRecord resultRecord) {
        var resultado = new ExamResult();

        try {
            if (resultRecord.exam.recordId.get() == 1) {
                resultado.getExam().setOk(true);
            } else {
                resultado.getExam().setOk(false);
            }

            resultado.getExam().setType(resultRecord.exam.version.get());
        } catch (Exception e) {
            throw new InfrastructureException(e);
        }
        var dniData = new DniData();
        try {
            // With barcode identification the DNI is always reported as not valid and null, even
            // when the record marks it valid. Otherwise only recordId 1 makes it valid.
            if ((getIdentifierType() == IdentificationType.CODIGO_BARRAS) || (resultRecord.exam.dniData.recordId.get() != 1)) {
                dniData.setOk(false);
                dniData.setDni(null);
            } else {
                dniData.setOk(true);
                dniData.setDni(resultRecord.exam.dniData.dni.get());
            }
        } catch (Exception e) {
            throw new InfrastructureException(e);
        }
        resultado.getExam().setDni(dniData);
        var nombre = new NombreRecord();
        try {
            if (resultRecord.exam.nameData.recordId.get() == 1) {
                nombre.setValid(true);
                nombre.setLastName(resultRecord.exam.nameData.names[0].get());
                nombre.setFirstName(resultRecord.exam.nameData.names[1].get());
            } else {
                nombre.setValid(false);
            }
        } catch (Exception e) {
            throw new InfrastructureException(e);
        }
        resultado.getExam().setNombre(nombre);
        try {
            resultado.setFileName(resultRecord.readName());

            resultado.setComputeTotal(resultRecord.totalCount.get() != 0);

            if (resultRecord.correctCount.get() == 1) {
                resultado.setCorrected(true);
            } else {
                resultado.setCorrected(false);
            }

            // The double passes through reverse, then goes into BigDecimal's exact binary
            // expansion. NaN or infinity would throw, and that error is wrapped below.
            var nota = new BigDecimal(FileMisc.getInstance().reverse(resultRecord.score.get()));
            resultado.setGrade(nota);

            // The blocks are stored [2][200] in the file but [answer][pair] in ExamResult, so
            // indices are swapped. An index that does not fit the result array is logged at info
            // and skipped, not treated as an error.
            for (var i = 0; i < 2; i++) {
                for (var j = 0; j < MAX_ANSWERS; j++) {
                    try {
                        resultado.getCorrectAnswers()[j][i] = resultRecord.correctAnswers[i][j].get();
                    } catch (Exception e) {
                        AplLogger.LOG.info(e.getLocalizedMessage());
                    }
                }
            }
            resultado.setTotalCorrect(resultRecord.correctTotal.get());
            for (var i = 0; i < 2; i++) {
                for (var j = 0; j < MAX_ANSWERS; j++) {
                    try {
                        resultado.getWrongAnswers()[j][i] = resultRecord.wrongAnswers[i][j].get();
                    } catch (Exception e) {
                        AplLogger.LOG.info(e.getLocalizedMessage());
                    }
                }
            }

            resultado.setTotalWrong(resultRecord.wrongTotal.get());
            for (var i = 0; i < 2; i++) {
                for (var j = 0; j < MAX_ANSWERS; j++) {
                    try {
                        resultado.getBlankAnswers()[j][i] = resultRecord.blankAnswers[i][j].get();
                    } catch (Exception e) {
                        AplLogger.LOG.info(e.getLocalizedMessage());
                    }
                }
            }
            resultado.setTotalBlank(resultRecord.blankTotal.get());

            // Any nonzero byte counts as modified, unlike correctCount, which needs exactly 1.
            if (resultRecord.dniModified.get() == 0) {
                resultado.setDniModified(false);
            } else {
                resultado.setDniModified(true);
            }
            if (resultRecord.nameModified.get() == 0) {
                resultado.setNameModified(false);
            } else {
                resultado.setNameModified(true);
            }
        } catch (Exception e) {
            throw new InfrastructureException(e.getLocalizedMessage(), e);
        }

        var testResult = new ExTest();
        try {
            if (resultRecord.exam.testData.recordId.get() == 1) {
                testResult.setOk(true);
            } else {
                testResult.setOk(false);
            }
            // Reverses the signed 32-bit counts read from the file, the same way writeSessionFile
            // treats the totals.
            testResult.setQuestions(FileMisc.getInstance().reverse(resultRecord.exam.testData.questionCount.get()));
            testResult.setAnswers(FileMisc.getInstance().reverse(resultRecord.exam.testData.answerCount.get()));

            // The 46×200 answer grid is transposed into ExTest's [answer][question] array. Cells
            // outside that array are logged and skipped.
            for (var i = 0; i < MAX_QUESTIONS; i++) {
                for (var j = 0; j < MAX_ANSWERS; j++) {
                    try {
                        testResult.getTest()[j][i] = resultRecord.exam.testData.answers[i][j].get();
                    } catch (Exception e) {
                        AplLogger.LOG.info(e.getLocalizedMessage());
                    }
                }
            }
        } catch (Exception e) {
            throw new InfrastructureException(e.getLocalizedMessage(), e);
        }

        resultado.getExam().setTest(testResult);

        return resultado;
    }

}
