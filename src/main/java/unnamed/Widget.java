package unnamed; public class Widget {}
