public class FileLister extends FileControl {}
