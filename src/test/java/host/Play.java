package host;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;

/** Plays runner steps on a test data file, the way the start does. */
public final class Play {
    private final Runner runner = new Runner();

    private Play() {
    }

    /** Loads src/test/resources/data/&lt;name&gt; and plays the steps (each a JSON object text). */
    public static Play on(String dataFile, String... steps) {
        Host.reset(false);
        Play play = new Play();
        Path base = Paths.get("src/test/resources/data");
        JSONObject script = new JSONObject();
        script.put("data", dataFile);
        script.put("steps", JSON.parseArray("[" + String.join(",", steps) + "]"));
        play.runner.play(script, base);
        return play;
    }

    /** Plays more steps on the same run. */
    public Play then(String... steps) {
        for (String step : steps) {
            runner.step(JSON.parseObject(step));
        }
        return this;
    }

    public List<String> transcript() {
        return Host.transcript();
    }

    /** The transcript lines from the last step on. */
    public List<String> last() {
        List<String> t = Host.transcript();
        for (int i = t.size() - 1; i >= 0; i--) {
            if (t.get(i).startsWith("> ")) {
                return t.subList(i + 1, t.size());
            }
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    public <T extends FormView> T view() {
        return (T) runner.current;
    }
}
