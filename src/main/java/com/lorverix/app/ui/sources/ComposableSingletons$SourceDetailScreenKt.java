/*
 * Holds five composable list-item lambdas for a source detail screen. Each is built once into a
 * static field and handed out through a getter, so callers reuse the same instance. Four emit a
 * SectionHeader with a fixed title (Health, Test this source, Catalogs, Share), and one emits a
 * muted body-text notice that the source has no catalogs. Every lambda runs the same steps in
 * order: check its receiver, record source information, skip when the composer allows, open a
 * trace section if tracing, emit its content, then close the trace section.
 */
package com.lorverix.app.ui.sources;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import com.lorverix.app.ui.common.ComponentsKt;
import com.lorverix.app.ui.theme.ColorKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

/**
 * The single INSTANCE is the only object created; the lambdas themselves sit in static fields that
 * are assigned once, when the class initialises.
 */
public final class ComposableSingletons$SourceDetailScreenKt {
    public static final ComposableSingletons$SourceDetailScreenKt INSTANCE = new ComposableSingletons$SourceDetailScreenKt();

    /**
     * The integer key given to composableLambdaInstance is repeated in traceEventStart so the
     * trace section matches this lambda, and the getter carrying the same number in its name
     * returns it.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> healthHeader = (Function3) ComposableLambdaKt.composableLambdaInstance(99126378, false, new Function3<LazyItemScope, Composer, Integer, Unit>() {
        public final void invoke(LazyItemScope item, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter(item, "$this$item");
            // Passes a location string to the composer for tooling before any content is emitted.
            ComposerKt.sourceInformation($composer, "C140@7358L23:SourceDetailScreen.kt#w7lqwr");
            // When $changed and getSkipping allow it, skipToGroupEnd must be called before
            // returning so the composer moves past this group's content instead of losing its
            // place; the header takes no inputs, so the previous output stays valid.
            if (($changed & 17) == 16 && $composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
            // traceEventStart runs only while tracing is active, and the traceEventEnd below is
            // guarded by the same check, so start and end always come in pairs.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(99126378, $changed, -1, "com.lorverix.app.ui.sources.ComposableSingletons$SourceDetailScreenKt.lambda$99126378.<anonymous> (SourceDetailScreen.kt:140)");
            }
            // Only the title is supplied; the three nulls are passed for SectionHeader's other
            // parameters.
            ComponentsKt.SectionHeader("Health", null, null, null, $composer, 6, 14);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }

        // Generic Function3 entry point: it unboxes the Integer change flags, calls the int
        // overload, then returns Unit.INSTANCE; a null Integer would throw on intValue.
        @Override
        public Unit invoke(LazyItemScope lazyItemScope, Composer composer, Integer num) {
            invoke(lazyItemScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Same steps as the Health header, titled Test this source and keyed by its own integer.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> testSourceHeader = (Function3) ComposableLambdaKt.composableLambdaInstance(-170039000, false, new Function3<LazyItemScope, Composer, Integer, Unit>() {
        public final void invoke(LazyItemScope item, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter(item, "$this$item");
            ComposerKt.sourceInformation($composer, "C155@8637L33:SourceDetailScreen.kt#w7lqwr");
            if (($changed & 17) == 16 && $composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-170039000, $changed, -1, "com.lorverix.app.ui.sources.ComposableSingletons$SourceDetailScreenKt.lambda$-170039000.<anonymous> (SourceDetailScreen.kt:155)");
            }
            // Emits the fixed title for the section that tests this source.
            ComponentsKt.SectionHeader("Test this source", null, null, null, $composer, 6, 14);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }

        @Override
        public Unit invoke(LazyItemScope lazyItemScope, Composer composer, Integer num) {
            invoke(lazyItemScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Same steps again, for the Catalogs section heading.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> catalogsHeader = (Function3) ComposableLambdaKt.composableLambdaInstance(-439204378, false, new Function3<LazyItemScope, Composer, Integer, Unit>() {
        public final void invoke(LazyItemScope item, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter(item, "$this$item");
            ComposerKt.sourceInformation($composer, "C171@10085L25:SourceDetailScreen.kt#w7lqwr");
            if (($changed & 17) == 16 && $composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-439204378, $changed, -1, "com.lorverix.app.ui.sources.ComposableSingletons$SourceDetailScreenKt.lambda$-439204378.<anonymous> (SourceDetailScreen.kt:171)");
            }
            ComponentsKt.SectionHeader("Catalogs", null, null, null, $composer, 6, 14);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }

        @Override
        public Unit invoke(LazyItemScope lazyItemScope, Composer composer, Integer num) {
            invoke(lazyItemScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Unlike the header lambdas, this one emits plain Text, shown when the source has no catalogs
     * to list.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> noCatalogsText = (Function3) ComposableLambdaKt.composableLambdaInstance(1331865542, false, new Function3<LazyItemScope, Composer, Integer, Unit>() {
        public final void invoke(LazyItemScope $this$item, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter($this$item, "$this$item");
            ComposerKt.sourceInformation($composer, "C173@10335L10,173@10201L205:SourceDetailScreen.kt#w7lqwr");
            if (($changed & 17) == 16 && $composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1331865542, $changed, -1, "com.lorverix.app.ui.sources.ComposableSingletons$SourceDetailScreenKt.lambda$1331865542.<anonymous> (SourceDetailScreen.kt:173)");
            }
            // The muted colour is read from the theme colour holder each time the lambda runs.
            long paperMuted = ColorKt.getPaperMuted();
            // Text receives the muted colour, 20 dp of horizontal padding on the companion
            // Modifier and the theme's bodyMedium style read through the current composer; the
            // other arguments are passed as zeros and nulls.
            TextKt.Text__4IGK_g("This source offers no catalogs. It can still provide streams, subtitles or details.", PaddingKt.padding_VpY3zN4$default((Modifier) Modifier.Companion_2, Dp.constructor_impl(20), 0.0F, 2, null), paperMuted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.INSTANCE.getTypography($composer, MaterialTheme.$stable).getBodyMedium(), $composer, 438, 0, 65528);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }

        // Same unboxing bridge as the other lambdas; it forwards to the int overload above.
        @Override
        public Unit invoke(LazyItemScope lazyItemScope, Composer composer, Integer num) {
            invoke(lazyItemScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Same header steps, titled Share.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> shareHeader = (Function3) ComposableLambdaKt.composableLambdaInstance(-573787067, false, new Function3<LazyItemScope, Composer, Integer, Unit>() {
        public final void invoke(LazyItemScope item, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter(item, "$this$item");
            ComposerKt.sourceInformation($composer, "C193@12039L22:SourceDetailScreen.kt#w7lqwr");
            if (($changed & 17) == 16 && $composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-573787067, $changed, -1, "com.lorverix.app.ui.sources.ComposableSingletons$SourceDetailScreenKt.lambda$-573787067.<anonymous> (SourceDetailScreen.kt:193)");
            }
            // Emits the fixed title for the Share section.
            ComponentsKt.SectionHeader("Share", null, null, null, $composer, 6, 14);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }

        @Override
        public Unit invoke(LazyItemScope lazyItemScope, Composer composer, Integer num) {
            invoke(lazyItemScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Each getter is named after the integer key of the lambda it returns and hands back the
     * stored field, so every call yields the same instance; this one returns shareHeader.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_573787067$app_release() {
        return shareHeader;
    }

    /**
     * Returns testSourceHeader, matching the key in its name.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_170039000$app_release() {
        return testSourceHeader;
    }

    /**
     * Returns healthHeader.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$99126378$app_release() {
        return healthHeader;
    }

    /**
     * Returns noCatalogsText, the only lambda here that is not a section header.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$1331865542$app_release() {
        return noCatalogsText;
    }

    /**
     * Returns catalogsHeader.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_439204378$app_release() {
        return catalogsHeader;
    }
}
