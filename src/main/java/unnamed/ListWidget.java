package unnamed; public class ListWidget {}
