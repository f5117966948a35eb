/*
 * Receives a match response, scans the configured path for vulnerable method calls through the
 * collator, and keeps the result for later reading. When uploading is enabled and the result is
 * non-empty, it sends the result to the server under the scan id. All inputs are set through the
 * Builder. The evidence, scan path and collator must be set before accept, while the client and
 * both streams are only required once an upload actually happens. Failures reported as IOException
 * are logged rather than thrown.
 */
package com.obbevia.agent.results;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.obbevia.api.client.Client;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.match.MatchResponse;
import com.obbevia.api.data.methods.ComponentMethodMapper;
import com.obbevia.api.data.methods.VulnerableMethodUpload;
import com.obbevia.engine.methods.VulnerableMethodsCollator;
import com.obbevia.util.io.renderers.Consumer;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallChainsConsumer implements Consumer<MatchResponse> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CallChainsConsumer.class);

    @SuppressWarnings("WeakerAccess")
    public static class Builder {
        /**
         * The builder fills in one instance and build returns that same object, so setter calls
         * made after build still change the consumer already handed out.
         */
        private CallChainsConsumer item = new CallChainsConsumer();

        public Builder setClient(Client value) {
            item.client = value;
            return this;
        }

        public Builder setOut(PrintStream out) {
            item.out = out;
            return this;
        }

        public Builder setErr(PrintStream err) {
            item.err = err;
            return this;
        }

        public Builder setEvidence(Set<Evidence> evidence) {
            item.evidence = evidence;
            return this;
        }

        public Builder setScanPath(String scanPath) {
            item.scanPath = scanPath;
            return this;
        }

        public Builder setScanId(String scanId) {
            item.scanId = scanId;
            return this;
        }

        public Builder setVulnerableMethodsCollator(VulnerableMethodsCollator vulnerableMethodsCollator) {
            item.vulnerableMethodsCollator = vulnerableMethodsCollator;
            return this;
        }

        public Builder setUpload(boolean upload) {
            item.upload = upload;
            return this;
        }

        public CallChainsConsumer build() {
            return item;
        }
    }

    private PrintStream out;
    private PrintStream err;
    private Set<Evidence> evidence;
    private String scanPath;
    private String scanId;
    private boolean upload;
    private Client client;
    private VulnerableMethodsCollator vulnerableMethodsCollator;
    /**
     * Holds the outcome of the latest scan; it stays null until acceptEx runs and is replaced on
     * every call, even when nothing is uploaded.
     */
    private ComponentMethodMapper methodScanResult;

    @Override
    public void accept(MatchResponse match) {
        try {
            // Only IOException is caught here; the NullPointerException from a failed precondition
            // in acceptEx passes through to the caller.
            acceptEx(match);
        } catch (IOException e) {
            LOGGER.error("Unable to work with MatchResponse: {}", e.getMessage());
        }
    }

    /**
     * Handle the matches, collect vulnerable methods, upload them to the
     * server.
     *
     * @param match The match response to handle.
     * @throws IOException If an error communicating with the server occurs.
     */
    void acceptEx(@Nonnull MatchResponse match) throws IOException {
        Preconditions.checkNotNull(match, "Expected a non-null MatchResponse object");

        Preconditions.checkNotNull(evidence, "Cannot operate without Evidence");

        Preconditions.checkNotNull(scanPath, "Cannot operate without a Scan Path");

        Preconditions.checkNotNull(vulnerableMethodsCollator, "Cannot operate without a Vulnerable Methods Collator");

        // Scan the path for vulnerable method calls
        Path path = Paths.get(scanPath);
        // The scan runs regardless of the upload flag, so getMethodScanResult has data even in a
        // scan-only run.
        methodScanResult = vulnerableMethodsCollator.scanPath(path);

        // A null or empty result skips the upload, so no request is made when no vulnerable calls
        // were found.
        if (upload && methodScanResult != null && !methodScanResult.isEmpty()) {
            uploadMethodCallChains(methodScanResult);
        }
    }

    @VisibleForTesting
    void uploadMethodCallChains(ComponentMethodMapper hits) throws IOException {
        Preconditions.checkNotNull(client, "Expected ObbeViaClient but found none");
        Preconditions.checkNotNull(out, "Expected output stream but found none");
        Preconditions.checkNotNull(err, "Expected error stream but found none");

        VulnerableMethodUpload vmUpload = new VulnerableMethodUpload(
                scanId,
                hits);

        // The client reports failure with a false return instead of an exception; that case is
        // written to the error stream and the method still returns normally.
        boolean uploadOK = client.uploadVulnerableMethods(vmUpload);

        if (!uploadOK) {
            err.printf("Upload of vulnerable method details did not succeed.%n");
        }
    }

    public ComponentMethodMapper getMethodScanResult() {
        return methodScanResult;
    }
}
