/*
 * Tests a multipart-upload lister against an in-process S3 proxy by running its main entry point
 * with arguments or stdin answers, then reading the CSV it leaves in the working directory. Before
 * each test the CSV is deleted and bucket "demo" is created through a client that uses the proxy's
 * credentials. Console output is captured by swapping System.out. The last test swaps the proxy
 * for a stub client to check how listing pages are followed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AbstractAmazonS3;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.MultipartUploadListing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gaul.s3proxy.junit.S3ProxyRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class MPUListerTest {

	@Rule
	public S3ProxyRule s3Proxy = S3ProxyRule.builder().withCredentials("access", "secret").build();

	private final File csv = new File("./multipart_uploads.csv");
	private AmazonS3 client;

	@Before
	public void setUp() {
		// Removing the file left by an earlier test keeps the line counts and the exists checks
		// meaningful.
		csv.delete();
		client = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("access", "secret")))
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3Proxy.getUri().toString(), "us-east-1"))
				.build();
		client.createBucket("demo");
	}

	private String upload(String key) {
		return client.initiateMultipartUpload(new InitiateMultipartUploadRequest("demo", key)).getUploadId();
	}

	private String[] args(String secretKey) {
		return new String[] {"demo", s3Proxy.getUri().toString(), "access", secretKey};
	}

	private String mainOutput(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The original stream is restored in finally even if main throws, so later tests print
		// normally.
		System.setOut(new PrintStream(out));
		try {
			MPULister.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void listsUploadsFromArgumentsAndAppendsAcrossRuns() throws Exception {
		Map<String, String> keys = new HashMap<>();
		// "b/two" appears twice to create two distinct upload IDs for one key, so the map keyed by
		// upload ID holds three entries.
		for (String key : new String[] {"a/one", "b/two", "b/two"}) {
			keys.put(upload(key), key);
		}
		mainOutput(args("secret"));
		mainOutput(args("secret"));

		List<String> lines = Files.readAllLines(csv.toPath());
		// Nine lines are one header plus two runs of three rows and a total, so the second run
		// appends without writing the header again.
		assertEquals(9, lines.size());
		assertEquals("Number on Page,Initiated,Key,Upload ID", lines.get(0));
		for (int run = 0; run < 2; run++) {
			Map<String, String> listed = new HashMap<>();
			for (int i = 0; i < 3; i++) {
				String[] row = lines.get(1 + 4 * run + i).split(",");
				assertEquals(String.valueOf(i), row[0]);
				listed.put(row[3], row[2]);
			}
			assertEquals(keys, listed);
			assertEquals("Total MPUs,3", lines.get(4 + 4 * run));
		}
	}

	@Test
	public void listsUploadsFromPromptedAnswers() throws Exception {
		String uploadId = upload("a/one");
		// The answers go in argument order (bucket, endpoint, access key, secret), one per line.
		System.setIn(new ByteArrayInputStream((String.join("\n", args("secret")) + "\n").getBytes()));
		mainOutput();
		assertTrue(Files.readAllLines(csv.toPath()).get(1).endsWith(",a/one," + uploadId));
	}

	@Test
	public void refusesOtherArgumentCounts() {
		// Two arguments give an error message, and no CSV is created.
		assertTrue(mainOutput("demo", "endpoint").startsWith("Argument error"));
		assertFalse(csv.exists());
	}

	@Test
	public void stopsBeforeListingWhenTheConnectionCheckFails() {
		// With the wrong secret the proxy replies 403, and the missing CSV shows the failure
		// happens before any file is written.
		assertTrue(mainOutput(args("wrong")).contains("Status Code: 403"));
		assertFalse(csv.exists());
	}

	@Test
	public void pagesWithBothMarkersAndCountsEveryPage() throws Exception {
		List<String> markers = new ArrayList<>();
		AmazonS3 twoPages = new AbstractAmazonS3() {
			@Override
			public MultipartUploadListing listMultipartUploads(ListMultipartUploadsRequest request) {
				// The first request has no markers set, so it records "null null".
				markers.add(request.getKeyMarker() + " " + request.getUploadIdMarker());
				MultipartUploadListing listing = new MultipartUploadListing();
				// Only the first page is truncated, so the lister makes exactly two calls.
				listing.setTruncated(markers.size() == 1);
				listing.setMultipartUploads(listing.isTruncated() ? uploads("a", "b") : uploads("c"));
				listing.setNextKeyMarker("b");
				listing.setNextUploadIdMarker("b-id");
				return listing;
			}
		};
		new MPULister().getMPUs(twoPages, new ListMultipartUploadsRequest("demo"));

		// The second request carries both the key marker and the upload-ID marker from the first
		// page.
		assertEquals(List.of("null null", "b b-id"), markers);
		// Row numbers restart at 0 on the second page, while the total of 3 counts both pages.
		Date initiated = new Date(0);
		assertEquals(List.of("Number on Page,Initiated,Key,Upload ID", "0," + initiated + ",a,a-id",
				"1," + initiated + ",b,b-id", "0," + initiated + ",c,c-id", "Total MPUs,3"), Files.readAllLines(csv.toPath()));
	}

	private static List<MultipartUpload> uploads(String... keys) {
		List<MultipartUpload> uploads = new ArrayList<>();
		for (String key : keys) {
			MultipartUpload upload = new MultipartUpload();
			upload.setKey(key);
			upload.setUploadId(key + "-id");
			// The epoch date lets the expected Initiated text be built with the same
			// Date.toString.
			upload.setInitiated(new Date(0));
			uploads.add(upload);
		}
		return uploads;
	}
}
