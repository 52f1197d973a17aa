public class FileHelper extends FileControl {}
