/*
 * Binds the application configuration, resolved from the Play config and environment through the
 * configuration factory, as an injectable IOBConfiguration instance. It also registers
 * CustomJsonMapper, MessagesI18n, PDFUtils and LocalFolderAbsorption so they exist once the
 * injector starts.
 */
package src.console.injectors;

import com.google.inject.AbstractModule;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.PDFUtils;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.scheduler.LocalFolderAbsorption;
import com.typesafe.config.Config;

import controllers.tools.CustomJsonMapper;

import play.Environment;

public class PlayInjector extends AbstractModule
{
  private final Config configuration;
  private final Environment environment;

  public PlayInjector(Environment environment, Config configuration)
  {
    this.environment = environment;
    this.configuration = configuration;
  }

  @Override
  protected void configure()
  {
    ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
    configurationFactory.setEnvironnement(configuration, environment);
    IOBConfiguration conf = configurationFactory.getConfiguration();

    // Bind la configuration à l'injecteur
    bind(IOBConfiguration.class).toInstance(conf);

    bind(CustomJsonMapper.class).asEagerSingleton();
    // PDFUtils is constructed here from conf rather than by Guice, so every PDFUtils injection
    // receives this one object.
    bind(PDFUtils.class).toInstance(new PDFUtils(conf));
    bind(MessagesI18n.class).asEagerSingleton();
    bind(LocalFolderAbsorption.class).asEagerSingleton();
  }
}
