public class FileStore extends FileControl {}
