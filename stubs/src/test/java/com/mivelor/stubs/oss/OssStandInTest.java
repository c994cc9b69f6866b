package com.mivelor.stubs.oss;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.UploadFileRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OssStandInTest {

    @Test
    void servesTheSdkCallsTheServerMakes(@TempDir Path dir) throws Throwable {
        HttpServer server = OssStandIn.start(0);
        OSS oss = new OSSClientBuilder().build("http://127.0.0.1:" + server.getAddress().getPort(), "ak", "sk");
        try {
            oss.createBucket("data");
            oss.putObject("data", "logs/a b.txt", new ByteArrayInputStream("hello oss".getBytes(StandardCharsets.UTF_8)));
            oss.putObject("data", "logs/2024/x.csv", new ByteArrayInputStream("1,2".getBytes(StandardCharsets.UTF_8)));
            oss.putObject("data", "readme.md", new ByteArrayInputStream(new byte[0]));
            assertThat(oss.listBuckets()).extracting(b -> b.getName()).containsExactly("data");

            ObjectListing listing = oss.listObjects(new ListObjectsRequest("data").withPrefix("logs/").withDelimiter("/"));
            assertThat(listing.getObjectSummaries()).extracting(s -> s.getKey()).containsExactly("logs/a b.txt");
            assertThat(listing.getCommonPrefixes()).containsExactly("logs/2024/");
            ObjectListing page = oss.listObjects(new ListObjectsRequest("data").withMaxKeys(2));
            assertThat(page.isTruncated()).isTrue();
            assertThat(oss.listObjects(new ListObjectsRequest("data").withMarker(page.getNextMarker()))
                    .getObjectSummaries()).extracting(s -> s.getKey()).containsExactly("readme.md");

            GetObjectRequest range = new GetObjectRequest("data", "logs/a b.txt");
            range.setRange(6, Long.MAX_VALUE);
            assertThat(oss.getObject(range).getObjectContent().readAllBytes()).asString().isEqualTo("oss");
            oss.copyObject(new CopyObjectRequest("data", "logs/a b.txt", "data", "copy.txt"));
            ObjectMetadata head = oss.getObjectMetadata("data", "copy.txt");
            assertThat(head.getContentLength()).isEqualTo(9);

            byte[] big = new byte[250 * 1024];
            new Random(7).nextBytes(big);
            Path file = Files.write(dir.resolve("big.bin"), big);
            UploadFileRequest upload = new UploadFileRequest("data", "big.bin");
            upload.setUploadFile(file.toString());
            upload.setPartSize(100 * 1024);
            upload.setTaskNum(2);
            upload.setEnableCheckpoint(true);
            upload.setCheckpointFile(dir.resolve("big.ucp").toString());
            oss.uploadFile(upload);
            assertThat(oss.getObject("data", "big.bin").getObjectContent().readAllBytes()).isEqualTo(big);
            assertThat(oss.getBucketStat("data").getObjectCount()).isEqualTo(5);

            oss.deleteObject("data", "copy.txt");
            DeleteObjectsRequest delete = new DeleteObjectsRequest("data");
            delete.setKeys(List.of("logs/a b.txt", "big.bin"));
            delete.setQuiet(true);
            assertThat(oss.deleteObjects(delete).getDeletedObjects()).isEmpty();
            assertThat(oss.listObjects("data").getObjectSummaries()).extracting(s -> s.getKey())
                    .containsExactly("logs/2024/x.csv", "readme.md");
            assertThatThrownBy(() -> oss.getObject("data", "copy.txt"))
                    .isInstanceOf(OSSException.class).hasMessageContaining("does not exist");
        } finally {
            oss.shutdown();
            server.stop(0);
        }
    }
}
