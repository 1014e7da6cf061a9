/*
 * Holds the application's saved preferences as one serializable bean, with a Lombok getter and
 * setter for each field and XStream mapping the class to the TCapBean element. The constructor
 * seeds defaults from several sources: JVM properties, the Swing home directory, the MiscComponent
 * colours, and constants in PropertiesDialog and MailSender. It leaves paths, credentials,
 * addresses and the teacher null. Some fields are never set there and start as Java defaults:
 * classicRecognition is false, the four threshold and tolerance ints are zero, and teams,
 * copyDates and the center, subject, course and exam ids are null. detectLanguage picks the sheet
 * language from user.language and falls back to English.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.PropertiesDialog;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils;
import app.exam2.ExamUtils.MailSecurity;
import app.exam2.ExamUtils.StudentNameFormat;
import app.enums.FileFormat;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;
import app.alumnos.importacion.MailSender;

/**
 * With annotation processing enabled, the alias fixes the XML element name, so renaming the Java
 * class does not change how saved settings are matched.
 */
@XStreamAlias("TCapBean")
public class TCapSettings implements Serializable {

    /**
     * Atributo <i>serialVersionUID</i>
     */
    private static final long serialVersionUID = 4361219986703112792L;
    
    @Getter
    @Setter
    private boolean spellCheck;
    
    @Getter
    @Setter
    private boolean passiveMode;
    
    @Getter
    @Setter
    private boolean extendedPassiveMode;
    
    @Getter
    @Setter
    private boolean remoteVerification;
    
    @Getter
    @Setter
    private boolean linkQuestions;
    
    @Getter
    @Setter
    private boolean validateDni;
    
    @Getter
    @Setter
    private boolean modifyIdentifier;
    
    /**
     * Not set in the constructor, so it starts as false.
     */
    @Getter
    @Setter
    private boolean classicRecognition;
    
    @Getter
    @Setter
    private boolean latex;
    
    @Getter
    @Setter
    private boolean skipHeader;
    
    @Getter
    @Setter
    private boolean skipInfo;
    
    @Getter
    @Setter
    private boolean separateInstructions;
    
    @Getter
    @Setter
    private boolean doubleColumn;
    
    @Getter
    @Setter
    private boolean bold;
    
    @Getter
    @Setter
    private boolean fitWidth;
    
    @Getter
    @Setter
    private boolean lineSpacing;
    
    @Getter
    @Setter
    private boolean lineBreak;
    
    @Getter
    @Setter
    private boolean model;
    
    @Getter
    @Setter
    private boolean exportDni;
    
    @Getter
    @Setter
    private boolean exportAnswer;
    
    @Getter
    @Setter
    private boolean invertCharacters;
    
    @Getter
    @Setter
    private boolean specialStatistics;
    
    @Getter
    @Setter
    private boolean manageUsers;
    
    @Getter
    @Setter
    private boolean checkAnswerSheet;
    
    @Getter
    @Setter
    private boolean gradeWithoutStudent;
    
    @Getter
    @Setter
    private boolean dynamic;
    
    @Getter
    @Setter
    private boolean checkDoubts;
    
    @Getter
    @Setter
    private boolean computeIdentifier;
    
    @Getter
    @Setter
    private boolean smtps;
    
    @Getter
    @Setter
    private boolean tls;
    
    @Getter
    @Setter
    private boolean trustedMail;
    
    @Getter
    @Setter
    private boolean receiptAck;
    
    @Getter
    @Setter
    private boolean askLanguage;
    
    @Getter
    @Setter
    private boolean schema;
    
    /**
     * Defaults to PropertiesDialog.DEFAULT_SOLIDITY; as a BigDecimal it keeps the decimal digits
     * exactly as they were set.
     */
    @Getter
    @Setter
    private BigDecimal strength;
    
    @Getter
    @Setter
    private StudentNameFormat studentFormat;
    
    @Getter
    @Setter
    private FileFormat templateFormat;
    
    /**
     * screenWidth and screenHeight default to 1500 by 900, separately from width and height below,
     * which default to 740 by 1046.
     */
    @Getter
    @Setter
    private int screenWidth;
    
    @Getter
    @Setter
    private int screenHeight;
    
    @Getter
    @Setter
    private int width;
    
    @Getter
    @Setter
    private int height;
    
    /**
     * upperThreshold, lowerThreshold, tolerance and markThreshold are not touched by the
     * constructor and so start at zero.
     */
    @Getter
    @Setter
    private int upperThreshold;
    
    @Getter
    @Setter
    private int lowerThreshold;
    
    @Getter
    @Setter
    private int tolerance;
    
    @Getter
    @Setter
    private int markThreshold;
    
    @Getter
    @Setter
    private int resolution;
    
    @Getter
    @Setter
    private int gradeDecimals;
    
    @Getter
    @Setter
    private int startCharacters;
    
    @Getter
    @Setter
    private int endCharacters;
    
    @Getter
    @Setter
    private int statisticsValue;
    
    @Getter
    @Setter
    private int statisticsStudents;
    
    @Getter
    @Setter
    private int warningDays;
    
    @Getter
    @Setter
    private int minCorrect;
    
    @Getter
    @Setter
    private int minVoided;
    
    @Getter
    @Setter
    private int minIdentifier;
    
    @Getter
    @Setter
    private int minColumnArea;
    
    @Getter
    @Setter
    private int positionY;
    
    /**
     * teams and copyDates are never given a collection by the constructor, so reading them before
     * a setter runs returns null.
     */
    @Getter
    @Setter
    private Set<String> teams;
    
    /**
     * groupId is the only id the constructor nulls explicitly; centerId, subjectId, courseId and
     * examId are not touched and are null anyway as object fields.
     */
    @Getter
    @Setter
    private Long groupId;
    
    @Getter
    @Setter
    private Long centerId;
    
    @Getter
    @Setter
    private Long subjectId;
    
    @Getter
    @Setter
    private Long courseId;
    
    @Getter
    @Setter
    private Long examId;
    
    @Getter
    @Setter
    private Map<String, Date> copyDates;
    
    @Getter
    @Setter
    private String email;
    
    @Getter
    @Setter
    private String directory;
    
    @Getter
    @Setter
    private String keyColor;
    
    @Getter
    @Setter
    private String textColor;
    
    @Getter
    @Setter
    private String readOnlyColor;
    
    @Getter
    @Setter
    private String notNullableColor;
    
    @Getter
    @Setter
    private String dateFormat;
    
    @Getter
    @Setter
    private String language;
    
    @Getter
    @Setter
    private String dictionaryLanguage;
    
    @Getter
    @Setter
    private String teacher;
    
    @Getter
    @Setter
    private String imageMagickDirectory;
    
    @Getter
    @Setter
    private String miKTeXDirectory;
    
    @Getter
    @Setter
    private String googleKey;
    
    @Getter
    @Setter
    private String identifier;
    
    @Getter
    @Setter
    private String symbol;
    
    @Getter
    @Setter
    private String example;
    
    @Getter
    @Setter
    private String instructions;
    
    @Getter
    @Setter
    private String image;
    
    @Getter
    @Setter
    private String server;
    
    /**
     * port and proxyPort are Strings, so the default port 25 is held as the text "25".
     */
    @Getter
    @Setter
    private String port;
    
    @Getter
    @Setter
    private String proxyServer;
    
    @Getter
    @Setter
    private String proxyPort;
    
    @Getter
    @Setter
    private String user;
    
    @Getter
    @Setter
    private String password;
    
    @Getter
    @Setter
    private String sender;
    
    @Getter
    @Setter
    private String subject;
    
    @Getter
    @Setter
    private String body;
    
    @Getter
    @Setter
    private String database;
    
    /**
     * Set alongside smtps and tls, which are both false by default.
     */
    @Getter
    @Setter
    private MailSecurity connectionType;
    
    @Getter
    @Setter
    private SheetLanguage sheetLanguage;
    
    @Getter
    @Setter
    private SheetLanguage baseLanguage;
    
    @Getter
    @Setter
    private SheetLanguage translateLanguage;
    
    @Getter
    @Setter
    private TipoPregunta type;
    
    /**
     * Applies defaults one setter at a time. The order carries no dependency, because each Lombok
     * setter assigns a single field and detectLanguage reads only a system property and ExamUtils,
     * not fields set earlier.
     */
    public TCapSettings() {
        setScreenWidth(1500);
        setScreenHeight(900);
        // Uses the Swing FileSystemView home directory rather than the user.home property; on some
        // platforms this is the desktop folder.
        setDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getPath());
        setSpellCheck(false);
        // dictionaryLanguage and language both copy the JVM user.language code, for example "es"
        // on a Spanish-locale system.
        setDictionaryLanguage(System.getProperty("user.language"));
        // Each colour is stored as the string that Misc.getRGBColor builds from the MiscComponent
        // colour, so the saved XML holds text instead of Color objects.
        setKeyColor(Misc.getRGBColor(MiscComponent.getKeyColor()));
        setTextColor(Misc.getRGBColor(MiscComponent.getTextColor()));
        setReadOnlyColor(Misc.getRGBColor(MiscComponent.getReadOnlyColor()));
        setNotNullableColor(Misc.getRGBColor(MiscComponent.getNotNullableColor()));
        // Dates use the day-first pattern dd/MM/yyyy, with zero-padded day and month.
        setDateFormat("dd/MM/yyyy");
        setLanguage(System.getProperty("user.language"));
        setWarningDays(30);
        setPassiveMode(true);
        setExtendedPassiveMode(true);
        setRemoteVerification(true);
        setTeacher(null);
        setLinkQuestions(true);
        setStudentFormat(StudentNameFormat.APELLIDOS_NOMBRE);
        setValidateDni(false);
        setModifyIdentifier(false);
        setImageMagickDirectory(null);
        setMiKTeXDirectory(null);
        // The base and translate languages stay null, unlike sheetLanguage, which detectLanguage
        // fills below.
        setBaseLanguage((SheetLanguage) null);
        setTranslateLanguage((SheetLanguage) null);
        setGoogleKey(null);
        setAskLanguage(true);
        setWidth(740);
        setHeight(1046);
        setTemplateFormat(FileFormat.PDF);
        // detectLanguage compares user.language with each code from ExamUtils.getLanguages(). If
        // "es" is in that list, a Spanish system gets SheetLanguage.fromCode("es"), while a code
        // not in the list, say "ja", gets SheetLanguage.INGLES.
        setSheetLanguage(detectLanguage());
        setType(TipoPregunta.TEST);
        setIdentifier("DI");
        setSymbol("*");
        setInvertCharacters(true);
        setStartCharacters(3);
        setEndCharacters(2);
        setExample(null);
        setResolution(72);
        setGradeDecimals(3);
        setStatisticsValue(27);
        setSpecialStatistics(false);
        setStatisticsStudents(45);
        setLatex(false);
        setSkipHeader(false);
        setSkipInfo(false);
        setSeparateInstructions(false);
        setDoubleColumn(false);
        setBold(false);
        setFitWidth(false);
        setLineSpacing(false);
        setLineBreak(false);
        setManageUsers(false);
        setModel(false);
        setExportDni(false);
        setExportAnswer(true);
        setImage(null);
        setInstructions(null);
        setCheckAnswerSheet(true);
        setGradeWithoutStudent(false);
        setDynamic(false);
        setCheckDoubts(false);
        setComputeIdentifier(true);
        setMinCorrect(20);
        setMinVoided(145);
        setMinIdentifier(25);
        setStrength(PropertiesDialog.DEFAULT_SOLIDITY);
        setMinColumnArea(10000);
        setPositionY(1040);
        setServer(null);
        // The mail settings start with no server, user, password, sender or address. The proxy
        // port, subject and body template come from MailSender constants.
        setPort("25");
        setSmtps(false);
        setTls(false);
        setTrustedMail(false);
        setProxyServer(null);
        setProxyPort(MailSender.DEFAULT_PROXY_PORT);
        setUser(null);
        setPassword(null);
        setReceiptAck(false);
        setEmail((String) null);
        setSender(null);
        setSubject(MailSender.DEFAULT_SUBJECT);
        setBody(MailSender.DEFAULT_BODY_TEMPLATE);
        setSchema(false);
        setDatabase(null);
        setGroupId((Long) null);
        // With no security type and smtps and tls off, the defaults describe a plain connection on
        // the port set above.
        setConnectionType(MailSecurity.NINGUNO);
    }
    
    /**
     * Detecta el idioma del <i>sheet</i> basado en el idioma del sistema.
     * 
     * @return <i>SheetLanguage</i>.
     */
    public SheetLanguage detectLanguage() {
        
        // Obtiene el idioma del sistema
        String t = System.getProperty("user.language");
        
        // Recorre la lista con los códigos de idioma
        for (String s : ExamUtils.getLanguages()) {
            
            // Si el idioma del sistema está en la lista
            if (t.equals(s)) {
                
                // Devuelve el idioma
                return SheetLanguage.fromCode(s);
            }
        }
        
        // Devuelve el idioma inglés por defecto
        return SheetLanguage.INGLES;
    }
}
