package app.attachment;

/**
 * Adjunto de un proceso de corrección (documento asociado a sus criterios de corrección).
 */
public class Attachment {
}
