package unnamed; public class SoundPlayer {}
