package com.mivelor.server.aigc;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.tts.TtsConfig;
import com.mivelor.server.tts.TtsService;
import com.mivelor.server.workspace.WorkspaceService;
import com.mivelor.stubs.media.MediaStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
class AigcMediaServicesTest {

    private static final MediaStandIn MEDIA = MediaStandIn.start(0);

    @Autowired
    AigcConfigService configService;
    @Autowired
    MusicGenService musicGenService;
    @Autowired
    TtsService ttsService;
    @Autowired
    AigcVoiceCloneService voiceCloneService;
    @Autowired
    VideoProcessService videoProcessService;
    @Autowired
    WorkspaceService workspaceService;

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) throws Exception {
        Path dir = Files.createTempDirectory("aigc-test");
        registry.add("maxquery.data.dir", dir::toString);
    }

    @AfterAll
    static void stop() {
        MEDIA.stop();
    }

    @BeforeEach
    void configure() {
        AigcConfig cfg = new AigcConfig();
        cfg.setApiUrl(MEDIA.baseUrl());
        cfg.setApiKey("sk-test");
        cfg.setEnabled(true);
        configService.save(cfg);
    }

    private static boolean isWav(byte[] b) {
        return b.length > 44 && new String(b, 0, 4).equals("RIFF") && new String(b, 8, 4).equals("WAVE");
    }

    @Test
    void musicIsGeneratedAsAudioInTheProject() throws Exception {
        MusicGenService.MusicResult r = musicGenService.generateMusic("p1", "seg1", "calm piano", "la la", false, "female", "wav");
        assertThat(r.duration()).isPositive();
        assertThat(isWav(Files.readAllBytes(workspaceService.resolveWorkspacePath(r.localPath())))).isTrue();
    }

    @Test
    void ttsReturnsWavTrimmedToTheAskedLength() throws Exception {
        TtsConfig cfg = new TtsConfig();
        cfg.setApiUrl(MEDIA.baseUrl());
        cfg.setApiKey("sk-test");
        byte[] wav = ttsService.synthesizeToWav(cfg, "qwen3-tts-flash", "Cherry", null, "Hello there, this is a longer sentence.");
        assertThat(isWav(wav)).isTrue();
        byte[] trimmed = TtsService.trimWavToSeconds(wav, 1.0);
        assertThat(trimmed.length).isEqualTo(44 + 32000);
    }

    @Test
    void voiceIsClonedAndListed() throws Exception {
        TtsConfig cfg = new TtsConfig();
        cfg.setApiUrl(MEDIA.baseUrl());
        byte[] sample = ttsService.synthesizeToWav(cfg, "qwen3-tts-flash", "Cherry", null, "sample voice");
        AigcVoiceClone clone = voiceCloneService.uploadAndClone("Narrator", sample, ".wav");
        assertThat(clone.getVoiceId()).startsWith("cosyvoice-v3-flash-mvq-");
        assertThat(voiceCloneService.listAll()).extracting(AigcVoiceClone::getName).contains("Narrator");
    }

    @Test
    void twoAudioClipsAreConcatenatedWithFfmpeg() throws Exception {
        TtsConfig cfg = new TtsConfig();
        cfg.setApiUrl(MEDIA.baseUrl());
        Path dir = Files.createTempDirectory("concat");
        Path a = Files.write(dir.resolve("a.wav"), ttsService.synthesizeToWav(cfg, "m", "v", null, "one"));
        Path b = Files.write(dir.resolve("b.wav"), ttsService.synthesizeToWav(cfg, "m", "v", null, "two two"));
        Path out = dir.resolve("ab.wav");
        videoProcessService.concatAudio(List.of(a, b), out);
        assertThat(Files.size(out)).isGreaterThan(Files.size(a) + Files.size(b) - 100);
    }
}
