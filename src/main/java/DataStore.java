public class DataStore extends PlayerDataStore {}
