/**
 * 音乐资源路径，每行一首：mp3, midi, wav
 * 0 = 开场/菜单, 1 = 地图, 2 = 战斗
 */
public interface SoundBank {

    /**
     * The row picks the track and the column the format: paths[2][1] is the battle MIDI.
     */
    String[][] paths = {
        { "/snd/0.mp3", "/snd/0.mid", "/snd/0.wav" },
        { "/snd/1.mp3", "/snd/1.mid", "/snd/1.wav" },
        { "/snd/2.mp3", "/snd/2.mid", "/snd/2.wav" }
    };
}
