/*
 * Finds which known-vulnerable library methods are reached from code under a directory. Library
 * matches are kept only when their coordinates, ignoring scope, appear in the caller's evidence
 * list. For each language with an engine, the vulnerable methods recorded for the matched version
 * are gathered and scanned by that language's engine together with the public method stubs. Each
 * scan hit is traced back through a method-to-match map and added to a ComponentMethodMapper with
 * that match's version and platform. The coordinate hash set is filled once in the constructor and
 * only read afterwards.
 */
package com.obbevia.engine.methods;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.artifact.ArtifactComponent;
import com.obbevia.api.data.artifact.LibraryArtifactApiModel;
import com.obbevia.api.data.artifact.LibraryMatchWithArtifactsApiModel;
import com.obbevia.api.data.artifact.VersionRange;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.api.data.evidence.LibraryInstanceModel;
import com.obbevia.api.data.evidence.LibraryModel;
import com.obbevia.api.data.methods.ComponentMethodMapper;
import com.obbevia.api.data.methods.MethodCallData;
import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.methods.MethodInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VulnerableMethodsCollatorImpl
		implements VulnerableMethodsCollator {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(VulnerableMethodsCollatorImpl.class);

	/**
	 * scanPath loops over these keys, so a language with no entry here is never scanned;
	 * ImmutableMap.of keeps insertion order, so JAVA is handled before PYTHON.
	 */
	private final ImmutableMap<LanguageType, BaseMethodsEngine> engines = 
			ImmutableMap.of(
					LanguageType.JAVA, new ClassMethodsEngine(),
					LanguageType.PYTHON, new PythonMethodsEngine());

	private final LogStream logStream;

	private final Collection<LibraryMatchWithArtifactsApiModel> components;

	/**
	 * Membership is tested on the hash value alone, so two coordinates are treated as equal
	 * whenever their hashes are equal.
	 */
	private final Collection<Integer> coordHashes = new HashSet<>();

	public VulnerableMethodsCollatorImpl(@Nonnull Collection<Coordinates> evidenceCoords,
										 @Nonnull Collection<LibraryMatchWithArtifactsApiModel> components,
										 @Nonnull LogStream logStream) {
		
		this.components = components;
		this.logStream = logStream;

		for (Coordinates coords : evidenceCoords) {
			// Null entries in the evidence list are skipped rather than hashed.
			if (coords != null) {
				coordHashes.add(hashWithoutScope(coords));
			}
		}

	}

	@Override
	public ComponentMethodMapper scanPath(@Nonnull Path rootPath) {
		if (!Files.isDirectory(rootPath)) {
			throw new IllegalArgumentException(rootPath
					+ " is not a directory");
		}

		if (!Files.isReadable(rootPath)) {
			throw new IllegalArgumentException(rootPath
					+ " is not readable");
		}

		// Shared across all languages, so a method seen under one language is not queued again
		// under a later one.
		Map<MethodModel, LibraryMatchWithArtifactsApiModel> artifactMethodMap = new HashMap<>();
		Collection<MethodCallData> scanResults = new ArrayList<>();
		Collection<MethodInfo> publicMethodStubs = new HashSet<>();

		for (LanguageType languageType : engines.keySet()) {

			Set<MethodCallData> scanMethods = new HashSet<>();

			for (LibraryMatchWithArtifactsApiModel match : components) {

				final LibraryModel comp = match.getComponent();
				if (comp == null) {
					continue;
				}

				final List<LibraryInstanceModel> instances = comp.getInstances();

				// The assert runs only when assertions are enabled; in any case only the first
				// instance is read.
				assert instances.size() == 1;

				final LibraryInstanceModel instance = instances.get(0);

				Coordinates matchCoords = null;
				try {
					// A match whose coordinates cannot be built is skipped, so one bad component
					// does not abort the whole scan.
					matchCoords = new Coordinates.Builder()
							.withCoordinateType(CoordinateType.toCoordType(comp.getCoordinateType()))
							.withCoordinate1(comp.getCoordinate1())
							.withCoordinate2(comp.getCoordinate2())
							.withVersion(instance.getLibraryVersion())
							.build();
				}
				catch (Exception ex) {
					LOGGER.debug("Couldn't convert evidence to coordinates, skipping", ex);
					continue;
				}

				// check if match coords is in user-provided list of coords (ignoring scope)
				if (!coordHashes.contains(hashWithoutScope(matchCoords))) {
					continue;
				}

				// Stubs are collected before the language check, so stubs from every accepted
				// component, whatever its language, reach each engine.
				for (MethodModel methodModel : instance.getPublicMethods()) {
					publicMethodStubs.add(MethodUtils.getMethodInfo(methodModel));
				}

				final LanguageType componentLanguage = LanguageType.toLanguageType(comp.getLanguageType());
				if (languageType != componentLanguage) {
					continue;
				}

				String evidenceVersion = matchCoords.getVersion();

				for (LibraryArtifactApiModel artifact : match.getArtifacts()) {
					for (ArtifactComponent component : artifact.getArtifactComponents()) {
						for (VersionRange versionRange : component.getVersionRanges()) {
							Map<String, Collection<MethodCallData>> vulnerableMethods = versionRange.getVulnerableMethods();
							Collection<MethodCallData> componentVersionMethods = vulnerableMethods.get(evidenceVersion);
							if (componentVersionMethods != null) {
								for (MethodCallData methodCallData : componentVersionMethods) {
									// put returns the previous value, so a method is queued only
									// the first time it is seen. Its map entry still moves to the
									// latest match: if method M appears under match A and then
									// under match B, M is scanned once and its result is credited
									// to B.
									if (artifactMethodMap.put(methodCallData.getMethod(), match) == null) {
										scanMethods.add(methodCallData);
									}
								}
							}
						}
					}
				}
			}

			final MethodsEngine engine = engines.get(languageType);
			if (engine != null) {
				scanResults.addAll(
							  engine.withPublicMethodStubs(publicMethodStubs)
									.scanMethods(rootPath, scanMethods, logStream));
			}
		}

		// package up the data

		final ComponentMethodMapper result = new ComponentMethodMapper();

		for (MethodCallData scanResult : scanResults) {
			final LibraryMatchWithArtifactsApiModel match = artifactMethodMap.get(scanResult.getMethod());
			if (match == null) {
				continue;
			}
			final Evidence matchEvidence = match.getEvidence();

			// This second filter uses the evidence coordinates stored on the match, not the
			// coordinates rebuilt above.
			final Coordinates matchCoords = matchEvidence.getCoordinates();

			// check if match coords is in list of user-provided coords, ignoring scope
			if (!coordHashes.contains(hashWithoutScope(matchCoords))) {
				continue;
			}

			final String matchPlatform = matchCoords.getPlatform();
			// A null or empty platform falls back to the coordinate type's default platform name.
			final String platform = Strings.isNullOrEmpty(matchPlatform) 
					? matchCoords.getCoordinateType().getDefaultPlatformName()
					: matchPlatform;

			result.addResult(match.getComponent(), matchCoords.getVersion(), platform, scanResult);
		}

		return result;
	}

	/**
	 * Scope is left out so that evidence which differs only in scope still matches; Objects.hash
	 * accepts null fields.
	 */
	private Integer hashWithoutScope(Coordinates coords) {
		return Objects.hash(
				coords.getCoordinateType(),
				coords.getCoordinate1(),
				coords.getCoordinate2(),
				coords.getVersion(),
				coords.getPlatform() );
	}

}
